/*
 * Draws a round visualizer for byte samples: outside a circle, a ring of radial bars with a dot
 * beyond each bar, and inside it a jagged closed ring pulled toward the center. updateMusic
 * supplies the bars' samples and moves the earlier ones to the dots, while updateNoise supplies
 * the inner ring. Each pass rotates the canvas by mAngle degrees per step about the center, draws
 * one sample at the rotated top, then restores the canvas.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import cn.allenex.naptime.R;

public class CircleRelaxView extends View {
    private Paint mPaintOuter = new Paint();
    private Paint mPaintInner = new Paint();
    private int mRectColor = 0xff0000ff;
    private int mPointColor = 0xffff0000;
    private int mRectWidth = 2;
    private int mRectLenghtMin = 2;
    private int mPointRadius = 1;
    /**
     * Degrees per step; 360 / mAngle steps must not exceed mBytesNum, because each step reads the
     * sample at its own index.
     */
    private int mAngle = 3;
    private int mRadiusOuter = 100;
    private int mRadiusInner = 90;
    private int mRectLenght = 60;
    private int mPointLenght = 100;
    /**
     * Largest inward pull of the inner ring, reached by a sample of magnitude 128.
     */
    private int mOffsetRadiusInner = 80;
    private int mInnerColor = 0xff888888;
    private int mInnerLineWidth = 1;

    public CircleRelaxView(Context context) {
        this(context, null);
    }

    public CircleRelaxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleRelaxView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public CircleRelaxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private final int mBytesNum = 120;

    /**
     * Defaults go from dp to pixels before the attribute reads that use them as fallbacks;
     * mRectLenghtMin is not converted and stays 2 pixels.
     */
    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mRectLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRectLenght, dm);
        mRectWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRectWidth, dm);
        mRadiusOuter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRadiusOuter, dm);
        mRadiusInner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRadiusInner, dm);
        mPointRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointRadius, dm);
        mPointLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointLenght, dm);
        mInnerLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mInnerLineWidth, dm);
        mOffsetRadiusInner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mOffsetRadiusInner, dm);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleRelaxView);
        mRadiusOuter = typedArray.getDimensionPixelSize(R.styleable.CircleRelaxView_circle_radious_outer, mRadiusOuter);
        mRadiusInner = typedArray.getDimensionPixelSize(R.styleable.CircleRelaxView_circle_radious_inner, mRadiusInner);
        mRectColor = typedArray.getColor(R.styleable.CircleRelaxView_circle_color, mRectColor);
        mPointColor = typedArray.getColor(R.styleable.CircleRelaxView_circle_point_color, mPointColor);
        typedArray.recycle();

        mPaintOuter.setAntiAlias(true);
        mPaintOuter.setStyle(Paint.Style.FILL);
        mPaintOuter.setColor(mRectColor);
        mPaintOuter.setStrokeCap(Paint.Cap.ROUND);
        mPaintOuter.setStrokeJoin(Paint.Join.ROUND);
        mPaintOuter.setStrokeWidth(mRectWidth);

        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.STROKE);
        mPaintInner.setColor(mInnerColor);
        mPaintInner.setStrokeWidth(mInnerLineWidth);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square of the smaller requested size: 1080 by 800 gives 800 by 800.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    private byte[] mBytesNew = new byte[mBytesNum];
    /**
     * Holds the previous updateMusic samples, which place the dots, so the dots trail the bars by
     * one update.
     */
    private byte[] mBytesLast = new byte[mBytesNum];
    private byte[] mBytesNoise = new byte[mBytesNum];
    /**
     * Turns a sample's magnitude into 0..1: −128 gives 1, and 64 gives 0.5.
     */
    private final int mMaxValue = 128;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOutCircle(canvas);
        drInnerCircle(canvas);
    }


    /**
     * 绘内圆
     *
     * @param canvas
     */
    private void drInnerCircle(Canvas canvas) {
        int sc = canvas.save();
        int width = getWidth();
        int height = getHeight();

        int offset = mOffsetRadiusInner;
        // ry starts at the radius of the last step's point, so the first line closes the ring.
        float ratio = 1.0f*Math.abs(mBytesNoise[mBytesNoise.length-1])/mMaxValue;
        float ry = mRadiusInner - offset * ratio;
        for (int i = 0; i < 360 / mAngle ; i++) {
            canvas.rotate(mAngle, width / 2, height / 2);
            // 87°，即比竖直方向少一个旋转步长
            double angle = 1.5184364492350666;
            // Example: with mRadiusInner 90 dp and an offset of 80 dp, a sample of 64 puts the
            // point 90 − 40 = 50 dp from the center.
            ratio = 1.0f*Math.abs(mBytesNoise[i])/mMaxValue;
            float x = mRadiusInner - offset*ratio;
            float cx = (float) (Math.cos(angle) * x);
            float cy = (float) (Math.sin(angle) * x);
            float _cx=cx+width/2;
            float _cy=height/2-cy;
            // The canvas has turned one step since the last pass, so the rotated top at radius ry
            // is exactly where the previous point lies; each line therefore joins neighbouring
            // points into a ring.
            canvas.drawLine(_cx,_cy,width/2,height/2-ry,mPaintInner);
            ry=x;
        }
        canvas.restoreToCount(sc);
    }

    /**
     * 绘外圆
     *
     * @param canvas
     */
    private void drawOutCircle(Canvas canvas) {
        int sc = canvas.save();
        int width = getWidth();
        int height = getHeight();
        float ration = 0;
        for (int i = 0; i < 360 / mAngle; i++) {
            canvas.rotate(mAngle, width / 2, height / 2);
            mPaintOuter.setColor(mRectColor);
            ration = 1.0f * Math.abs(mBytesNew[i]) / mMaxValue;
            // Bars start on the outer radius and grow outward by mRectLenghtMin plus mRectLenght
            // times the sample ratio: 60 dp extra at 128, nothing extra at 0.
            canvas.drawLine(width / 2, height / 2 - mRadiusOuter, width / 2, height / 2 - mRadiusOuter - mRectLenghtMin - mRectLenght * ration, mPaintOuter);
            mPaintOuter.setColor(mPointColor);
            ration = 1.0f * Math.abs(mBytesLast[i]) / mMaxValue;
            // The dot sits mPointLenght times the previous sample's ratio beyond the outer radius,
            // so a zero sample puts it on the circle.
            canvas.drawCircle(width / 2, height / 2 - mRadiusOuter - mPointLenght * ration,
                    mPointRadius, mPaintOuter);
        }
        canvas.restoreToCount(sc);
    }

    /**
     * The current samples become the dots' samples before the new ones are copied in; the array
     * must hold at least mBytesNum bytes, because System.arraycopy throws otherwise.
     */
    public void updateMusic(byte[] bytes) {
        System.arraycopy(mBytesNew, 0, mBytesLast, 0, mBytesNum);
        System.arraycopy(bytes, 0, mBytesNew, 0, mBytesNum);
        invalidate();
    }

    /**
     * No redraw is requested here; new noise shows at the next draw, such as the one after
     * updateMusic.
     */
    public void updateNoise(byte[] bytes) {
        System.arraycopy(bytes, 0, mBytesNoise, 0, mBytesNum);
    }
}
