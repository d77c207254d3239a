/*
 * A single ruler tick: it draws a base line along the bottom edge, a vertical tick at the
 * horizontal center, and the value plus unit centered above the tick. The dp and sp sizes are
 * converted to pixels once in init. setValueAndUnit and setTextColor change what is drawn and
 * request a redraw. One Paint serves lines and text, with its color set before each.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class TimeUnit extends View {
    private final String TAG = "RulerUnit";

    private Paint mPaint = new Paint();

    private int mScaleColor = 0xff999999;

    private int mTextColor = 0xff999999;

    private int mScaleWidth = 4;// 刻度线宽度（dp）

    private int mScaleLen = 23;// 刻度线高度（dp）

    /**
     * Gap in dp between the tick's top and the text baseline, converted to pixels in init.
     */
    private int mScaleGap = 36;
    private int mValue = 1900;
    /**
     * Text size in sp, converted to pixels in init.
     */
    private int mTextSize = 28;

    private String mUint = "";

    public TimeUnit(Context context) {
        this(context, null);
    }

    public TimeUnit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeUnit(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimeUnit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs once from the constructor, since converting again would scale pixels that were already
     * converted. At density 2.75, 4 dp becomes 11 px and 23 dp becomes 63 (63.25 truncated).
     */
    private void init(Context context) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 刻度线宽度、高度转换
        mScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleWidth, dm);
        mScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleLen, dm);
        mScaleGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleGap, dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, dm);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mScaleColor);
        mPaint.setStrokeWidth(mScaleWidth);
        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawLines(canvas);
        drawText(canvas);
    }


    /**
     * 绘制刻度.
     *
     * @param canvas 画布
     */
    private void drawLines(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The base line is stroked mScaleWidth wide, so its center sits half a stroke above the
        // bottom to keep it inside the view; an 11 px stroke in a 300 px view gives y = 295.
        int y  = height - mScaleWidth / 2;

        // draw base line
        mPaint.setColor(mScaleColor);
        canvas.drawLine(0f, y, width, y, mPaint);

        // draw scale line.
        canvas.drawLine(width / 2, y, width / 2, y - mScaleLen, mPaint);
    }

    private void drawText(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        String t = mValue + mUint;
        float textWidth = mPaint.measureText(t);
        int x = (int) ((width - textWidth) / 2);
        // The baseline stacks up from the bottom by stroke, tick length and gap; at density 2.75
        // this is 300 - 11 - 63 - 99 = 127.
        int y = height - mScaleWidth - mScaleLen - mScaleGap;

        mPaint.setColor(mTextColor);
        canvas.drawText(t, x, y, mPaint);
    }

    public void setValueAndUnit(int value, String unit) {
        this.mValue = value;
        this.mUint = unit;
        invalidate();
    }

    public void setTextColor(int color) {
        this.mTextColor = color;
        invalidate();
    }

    /**
     * TimeRuler uses this to compute its centering offset.
     */
    public int getScaleWidth() {
        return mScaleWidth;
    }
}
