package cn.allenex.naptime.view;

import android.graphics.PointF;

/**
 * Turns finger moves on the weight dial into angles around its centre.
 */
public class WeightIndicator {
    private PointF mCenterPoint = new PointF();
    private PointF mLastPoint = new PointF();

    public void setCenterPoint(int x, int y) {
        mCenterPoint.set(x, y);
    }

    public void setLastPoint(float x, float y) {
        mLastPoint.set(x, y);
    }

    /**
     * Degrees swept around the centre from the last point to this one, clockwise on screen
     * positive, within -180..180. This point becomes the last point.
     */
    public double getSweepAngle(PointF point) {
        double last = Math.toDegrees(Math.atan2(mLastPoint.y - mCenterPoint.y, mLastPoint.x - mCenterPoint.x));
        double cur = Math.toDegrees(Math.atan2(point.y - mCenterPoint.y, point.x - mCenterPoint.x));
        double sweep = cur - last;
        if (sweep > 180) {
            sweep -= 360;
        } else if (sweep < -180) {
            sweep += 360;
        }
        mLastPoint.set(point.x, point.y);
        return sweep;
    }
}
