/*
 * Draws a cursor: a horizontal line across the view's full width at its vertical middle, with a
 * filled dot at the left end. Sizes are given in dp and turned into pixels once in init, and
 * onDraw repaints the pair on each draw.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/*
    水平线加左端圆点的游标
 */

public class PointView extends View {
    //游标画笔
    private Paint mPaint;
    private int mPointColor = 0xffff0000;

    /**
     * A 2 dp line thickness and a 5 dp dot radius, converted in init; at density 3.0 they become 6
     * px and 15 px.
     */
    private int mPointWidth = 2;
    private int mPointRadius = 5;

    public PointView(Context context) {
        this(context, null);
    }

    public PointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mPointWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointWidth, dm);
        mPointRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointRadius, dm);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mPointColor);
        // With FILL the dot is solid, and drawLine still uses the stroke width for the line's
        // thickness.
        mPaint.setStrokeWidth(mPointWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画偏移线
        drawPointor(canvas);
    }

    //绘制游标
    private void drawPointor(Canvas canvas) {
        //获取控件宽高
        int mHeight = getHeight();
        int mWidth = getWidth();
        // Adding getScrollY keeps the line at the visible middle when the view is scrolled,
        // because the canvas is translated by the scroll offset.
        int mPosY = mHeight / 2 + getScrollY();

        canvas.drawLine(0, mPosY, mWidth, mPosY, mPaint);
        // The centre x equals the radius, so the dot's left edge touches x = 0 and the line passes
        // through its centre.
        canvas.drawCircle(mPointRadius, mPosY, mPointRadius, mPaint);
    }
}
