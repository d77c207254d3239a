/*
 * Draws one segment of a vertical ruler: a column of short grey ticks along the right edge, a
 * label with the value and unit near the top, and two long coloured ticks at the top and bottom
 * edges. `init` converts the dp and sp defaults to pixels before any measuring or drawing.
 * `onMeasure` derives a fixed size from those pixel values. `onDraw` paints the three layers in a
 * set order on one shared `Paint`, whose colour and stroke width each draw step changes.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class RulerUnit extends View {
    private final String TAG = "RulerUnit";
    private Paint mPaint = new Paint();
    /**
     * Colours are ARGB ints. The large ticks are opaque cyan and the small ticks and label are
     * opaque grey.
     */
    private int mLargeScaleColor = 0xFF00BCD4 , mSmallScaleColor = 0xFF999999;
    private int mLargeScaleWidth = 4 , mSmallScaleWidth = 2;
    private int mLargeScaleLen = 60, mSmallScaleLen = 13;
    private int mScaleGap = 14; // 小刻度间隙
    private final int mGapCount = 5 ; // 间隙个数
    private int mValue = 170;
    private int mTextSize = 12; // unit:sp
    private String mUint = "cm";

    public RulerUnit(Context context) {
        this(context, null);
    }

    public RulerUnit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerUnit(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RulerUnit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Each dimension field holds dp (or sp for text) until this point and pixels afterwards,
        // so this conversion must run exactly once per instance.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mLargeScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mLargeScaleWidth,dm);
        mSmallScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mSmallScaleWidth,dm);
        mLargeScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mLargeScaleLen,dm);
        mSmallScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mSmallScaleLen,dm);
        mScaleGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mScaleGap,dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,mTextSize,dm);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mSmallScaleColor);
        mPaint.setStrokeWidth(mSmallScaleWidth);
        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size ignores the parent's measure specs. At density 2, mScaleGap becomes 28px, so
        // the height is 28*5=140px and the width is mLargeScaleLen, 120px.
        int height = mScaleGap * mGapCount;
        setMeasuredDimension(mLargeScaleLen,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text is drawn after the small ticks so it inherits their grey colour from the shared
        // paint. Large ticks come last so they cover the small ticks at y=0 and y=height.
        drawSmallScale(canvas);
        drawText(canvas);
        drawLargeScale(canvas);
    }

    private void drawSmallScale(Canvas canvas) {
        mPaint.setColor(mSmallScaleColor);
        mPaint.setStrokeWidth(mSmallScaleWidth);
        int width = getWidth();
        // The inclusive bound draws mGapCount+1 ticks, at y = 0, gap, ..., 5*gap, with the last
        // one on the bottom edge.
        for (int i = 0; i <= mGapCount; i++) {
            int curY = mScaleGap * i;
            canvas.drawLine(width,curY,width - mSmallScaleLen,curY, mPaint);
        }
    }

    private void drawText(Canvas canvas) {
        // The baseline sits half a text height below the first gap, placing the label just under
        // the second tick.
        int y = mScaleGap+mTextSize/2;
        canvas.drawText(String.valueOf(mValue)+mUint,0,y, mPaint);
    }

    private void drawLargeScale(Canvas canvas) {
        mPaint.setColor(mLargeScaleColor);
        mPaint.setStrokeWidth(mLargeScaleWidth);
        int width = getWidth();
        int height = getHeight();
        // Both long ticks start at the right edge and extend leftward by the full view width,
        // because the measured width equals mLargeScaleLen.
        canvas.drawLine(width,0,width - mLargeScaleLen,0, mPaint);
        canvas.drawLine(width,height,width - mLargeScaleLen,height, mPaint);
    }

    public void setUnit(String uint) {
        mUint = uint;
        // Only a redraw is requested. The size is fixed, so a longer label is not re-measured.
        invalidate();
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }
}
