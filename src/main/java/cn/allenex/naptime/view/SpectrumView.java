/*
 * Draws a row of vertical bars rising from the bottom edge, with two overlaid lines per slot: one
 * scaled by mMusicScaleLen from the music buffer and, drawn on top of it, a shorter one scaled by
 * mNoiseScaleLen from the noise buffer. Bar heights come from the absolute value of each byte.
 * updateNoise copies into its buffer and redraws; updateMusic only copies, so music changes show
 * on the next redraw.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class SpectrumView extends View {
    private Paint mMusicPaint = new Paint(), mNoisePaint = new Paint();
    private int mNoiseScaleColor = 0xff00bcd4;
    private int mMusicScaleColor = Color.LTGRAY;
    private int mScaleWidth = 2;
    private int mMusicScaleLen = 100;
    private int mNoiseScaleLen = 60;
    private int mScaleMinLen = 10;
    /**
     * mCount indexes both buffers, so it must not exceed mBytesNum.
     */
    private int mCount = 120;
    private final int mBytesNum = 120;
    private byte[] mBytesNoise = new byte[mBytesNum];
    private byte[] mBytesMusic = new byte[mBytesNum];
    /**
     * The absolute value of a byte reaches 128, for -128, so the ratio before the multiplier is at
     * most 1.
     */
    private final int mMaxValue = 128;
    /**
     * A full-scale byte gives a ratio of 1.2, so a music bar reaches 10 + 100 * 1.2 = 130 dp.
     */
    private final float mMultipleBase = 1.2f;


    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 默认宽度2dp
        mScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleWidth, dm);
        // 默认音乐数据长度100dp
        mMusicScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMusicScaleLen, dm);
        // 默认噪音数据长度60dp
        mNoiseScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mNoiseScaleLen, dm);
        // 默认最小长度10dp
        mScaleMinLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleMinLen, dm);

        mMusicPaint.setAntiAlias(true);
        mMusicPaint.setStyle(Paint.Style.FILL);
        mMusicPaint.setColor(mMusicScaleColor);
        mMusicPaint.setStrokeWidth(mScaleWidth);

        mNoisePaint.setAntiAlias(true);
        mNoisePaint.setStyle(Paint.Style.FILL);
        mNoisePaint.setColor(mNoiseScaleColor);
        mNoisePaint.setStrokeWidth(mScaleWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines rise from the bottom edge.
        int width = getWidth(), height = getHeight();
        //每竖线间隔 = 总宽度-数数量*竖线宽度 / (数据数量-1) ，
        // 每竖线位置 = 竖线宽度 / 2 + 竖线间隔 * 竖线位置 + 竖线宽度 * 竖线位置
        // 每竖线高度 = 最小长度 + 最大长度 * |振幅| / 最大振幅值 * 倍率
        //  两个点 X 为当前竖线位置，y分别是控件最底部和底部减去竖线高度
        // Gap example: width 1080 with 120 lines of 6 px leaves 360 px over 119 gaps, about 3.03
        // px each.
        float lineGap = (width - mCount * mScaleWidth) * 1.0f / (mCount - 1);
        float xPos, ratio;
        for (int i = 0; i < mCount; i++) {
            // With 6 px bars and a gap of about 3.03, bar 0 is at x 3 and bar 1 at about 12.03.
            xPos = mScaleWidth / 2 + (mScaleWidth + lineGap) * i;
            ratio = Math.abs(mBytesMusic[i]) * 1.0f / mMaxValue * mMultipleBase;
            // The music line is drawn first so that the shorter noise line is painted over it.
            canvas.drawLine(xPos, height, xPos, height - mScaleMinLen - mMusicScaleLen * ratio, mMusicPaint);
            ratio = Math.abs(mBytesNoise[i]) * 1.0f / mMaxValue * mMultipleBase;
            canvas.drawLine(xPos, height, xPos, height - mScaleMinLen - mNoiseScaleLen * ratio, mNoisePaint);
        }
    }

    public void updateNoise(byte[] bytes) {
        // The source must hold at least 120 bytes, or arraycopy throws. postInvalidate may be
        // called from any thread.
        System.arraycopy(bytes, 0, mBytesNoise, 0, mBytesNum);
        postInvalidate();
    }

    public void updateMusic(byte[] bytes) {
        // No redraw is requested here; the new music data shows when the view next redraws.
        System.arraycopy(bytes, 0, mBytesMusic, 0, mBytesNum);
    }
}
