/*
 * Draws and drives the three states of a download: idle, downloading and finished. A click moves
 * IDEL to DOWNLOAD, calling onStart, or DOWNLOAD back to IDEL, calling onCancel. setProgress
 * stores the percent and, at 100 or more while in DOWNLOAD, switches to FINISH with the success
 * icon and calls onFinish. onDraw reads mProgress and mState and paints a ring, a progress arc and
 * a filled square only in DOWNLOAD.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 带有下载进度的按钮
 */
public class DownloadButton extends Button implements View.OnClickListener {
    private Paint mPaint = new Paint();
    private RectF mRectF = new RectF();
    /**
     * Ring stroke width in pixels, from a dimension resource.
     */
    private float mLineWidth;
    /**
     * Percent used for the arc sweep, where 100 is a full circle.
     */
    private int mProgress = 0;
    private State mState = State.IDEL;
    /**
     * Plain background shown in DOWNLOAD in place of the gray icon, so the drawn progress is
     * visible.
     */
    private int mBgColor;
    private OnDownloadListener mOnDownloadListener;

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.setBackgroundResource(R.mipmap.ic_download_gray);
        mLineWidth = context.getResources().getDimensionPixelSize(R.dimen.line_height_half_dp);
        mBgColor = context.getResources().getColor(R.color.colorHomeBackground);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        setOnClickListener(this);
        setState(State.IDEL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (State.DOWNLOAD == mState) {
            // Sizes come from the smaller side, e.g. 100 by 80 gives radius 40, arc radius 35, arc
            // stroke 10 and a filled square 32 wide.
            int width = getWidth();
            int height = getHeight();
            int radius = Math.min(width, height) / 2;
            // The ring is pulled in by half its stroke so the stroke is not clipped at the view
            // edge.
            int radiusLine = (int) (radius - mLineWidth / 2);
            int arcRadius = radius - radius / 8;
            //Draws a rounded frame
            mPaint.setStrokeWidth(mLineWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(width / 2, height / 2, radiusLine, mPaint);

            // Draws an arc
            mRectF.set(width / 2 - arcRadius, height / 2 - arcRadius, width / 2 + arcRadius, height / 2 + arcRadius);
            mPaint.setStrokeWidth(radius / 4);
            // The sweep uses integer math, clockwise from 12 o'clock, e.g. progress 37 sweeps
            // 37*360/100 = 133 degrees.
            canvas.drawArc(mRectF, -90, mProgress * 360 / 100, false, mPaint);

            //Draws a rectangular frame
            float rectangleRadius = radius / 2.5f;
            mRectF.set(width / 2 - rectangleRadius, height / 2 - rectangleRadius, width / 2 + rectangleRadius, height / 2 + rectangleRadius);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mRectF, mPaint);
        }

    }


    public enum State {//三种状态，未下载、下载中、已下载
        IDEL, DOWNLOAD, FINISH

    }

    public void setProgress(final int progress) {
        // Progress from a non-UI thread is handed to the UI thread, where the state, background
        // and listener change.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setProgress(progress);
                }
            });
            return;
        }
        this.mProgress = progress;
        // Progress below 100, or any progress outside DOWNLOAD, only redraws; FINISH is entered
        // once because later calls no longer see DOWNLOAD.
        if (progress >= 100 && State.DOWNLOAD == mState) {
            this.setState(State.FINISH);
            this.setBackgroundResource(R.mipmap.ic_download_succ);
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onFinish();
            }
        }
        this.postInvalidate();

    }

    /**
     * Changes the state only; the background and listeners are left as they are.
     */
    public void setState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Clicks in FINISH change nothing, so a finished download cannot be restarted by clicking.
        if (State.IDEL == mState) {
            setState(State.DOWNLOAD);
            setBackgroundColor(mBgColor);
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onStart();
            }
        } else if (State.DOWNLOAD == mState) {
            setState(State.IDEL);
            setBackgroundResource(R.mipmap.ic_download_gray);
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onCancel();
            }
        }
        // Redraws so the arc appears or disappears with the new state.
        invalidate();
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListener = listener;
    }

    public interface OnDownloadListener {
        void onStart();

        void onCancel();

        void onFinish();
    }
}
