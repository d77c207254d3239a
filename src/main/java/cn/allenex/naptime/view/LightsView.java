/*
 * Draws a ring of short radial ticks around the view's centre: a full grey ring, with a lit arc
 * from mStartAngle to mEndAngle drawn on top, and animates that arc. onActive grows the arc
 * clockwise from the top into a full circle, onInActive shrinks it by moving its start round, and
 * onActived jumps straight to a fully lit ring. onShineCycle starts a looping animator that
 * triggers onShine once per loop, sending a fading band of ticks around the ring. The start and
 * stop sweeps pause and resume that loop, and onShine does nothing while either sweep runs.
 * resetAngle is the shared step that clears the angles and stops a running shine before each new
 * state.
 */
package cn.allenex.naptime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.allenex.naptime.R;

/**
 * 睡眠页面波纹效果 (视差动画效果)
 */

public class LightsView extends View {
    /**
     * Ticks are spaced this many degrees apart, so a full circle holds 360 / 2 = 180 ticks.
     */
    private int mAngle = 2; // 每个刻度的角度
    private int mScaleLenght = 10; // 刻度长度
    private int mScaleWidth = 1; // 刻度宽度
    private int mUnCheckedColor = Color.GRAY; // 背景
    private int mCheckedtColor = Color.BLUE; // 亮色
    private int mStartAngle = 0;
    private int mEndAngle = 0;
    private boolean mIsAlpha = false; // 是否设置透明度 (睡眠波纹用)
    private ValueAnimator mAnimatorStart;
    private ValueAnimator mAnimatorStop;
    private ValueAnimator mCycle;
    private ValueAnimator mCycleStart;
    private ValueAnimator mCycleEnd;
    private int mDuration = 2000;
    private Paint mPaint = new Paint();

    public LightsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LightsView(Context context) {
        this(context, null);
    }

    public LightsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightsView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The defaults are given in dp and converted to pixels first; the styled attributes below
        // override them with pixel values.
        mScaleLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleLenght, dm);
        mScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleWidth, dm);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LightsView);
        mUnCheckedColor = a.getColor(R.styleable.LightsView_lights_color, mUnCheckedColor);
        mCheckedtColor = a.getColor(R.styleable.LightsView_lights_checked_color, mCheckedtColor);

        mScaleLenght =
                a.getDimensionPixelOffset(R.styleable.LightsView_lights_scale_length, mScaleLenght);
        mScaleWidth = a.getDimensionPixelOffset(R.styleable.LightsView_lights_scale_width, mScaleWidth);

        // Base duration in ms. The start and stop sweeps take half of it, one shine pass takes all
        // of it, and one loop of the shine cycle takes twice as long.
        mDuration = a.getInteger(R.styleable.LightsView_lights_duration, mDuration);
        a.recycle();

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mUnCheckedColor);
        mPaint.setStrokeWidth(mScaleWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas, mUnCheckedColor, 0, 360, false);
        drawScale(canvas, mCheckedtColor, mStartAngle, mEndAngle, mIsAlpha);
    }

    /**
     * The tick is a vertical segment running down mScaleLenght pixels from the top centre; the
     * canvas is rotated about the centre instead of the path being moved. The canvas is first
     * turned to startAngle rounded down to a multiple of mAngle, then rotated by mAngle before
     * each draw, so ticks land at start+2, start+4 and so on up to endAngle. With 0 to 360 that
     * gives 180 ticks, the last one at the top. save and restoreToCount undo the rotations, so the
     * second pass in onDraw starts from the top again.
     */
    private void drawScale(Canvas canvas, int color, int startAngle, int endAngle, boolean isAlpha) {
        int saveCount = canvas.save();
        int width = getWidth();
        int height = getHeight();

        mPaint.setColor(color);
        mPaint.setAlpha(255);
        Path path = new Path();
        path.moveTo(width / 2, 0);
        path.lineTo(width / 2, mScaleLenght);
        path.close();

        canvas.rotate(startAngle / mAngle * mAngle, width / 2, height / 2);
        for (int i = startAngle / mAngle; i < endAngle / mAngle; i++) {
            if (isAlpha) {
                // Alpha grows with the tick index, so the band fades in towards endAngle. For
                // example, start 100 and end 200 give i from 50 to 99, with alpha 0 for the first
                // tick rising to 49 * 255 / 100 = 124 for the last.
                int alpha = (int) ((i - startAngle / mAngle) * 255 * 1.0f / (endAngle - startAngle));
                mPaint.setAlpha(alpha);
            }
            canvas.rotate(mAngle, width / 2, height / 2);
            canvas.drawPath(path, mPaint);
        }

        canvas.restoreToCount(saveCount);
    }

    public void onActive() {
        resetAngle();
        if (mAnimatorStart == null) {
            // Sweeps mEndAngle from 0 to 360 while mStartAngle stays at 0, so the lit arc grows
            // clockwise from the top to a full ring in mDuration / 2 ms (1000 ms with the 2000
            // default).
            mAnimatorStart = ValueAnimator.ofInt(0, 360);
            mAnimatorStart.setDuration(mDuration / 2);
            mAnimatorStart.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mEndAngle = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }

        mAnimatorStart.start();
        if (mCycle != null) mCycle.pause(); // 暂停循环波纹
    }

    public void onActived() {
        resetAngle();
        // Shows the finished state of onActive at once, a fully lit ring, without animating.
        mEndAngle = 360;
        invalidate();
    }

    public void onInActive() {
        resetAngle();
        // The end is held at 360 while the animator moves the start from 0 to 360, so the lit arc
        // shrinks clockwise from the top until nothing is lit.
        mEndAngle = 360;
        if (mAnimatorStop == null) {
            mAnimatorStop = ValueAnimator.ofInt(0, 360);
            mAnimatorStop.setDuration(mDuration / 2);
            mAnimatorStop.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimatorStop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mStartAngle = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }

        mAnimatorStop.start();
        if (mCycle != null) mCycle.resume(); // 恢复循环波纹
    }

    public void onShineCycle() {
        if (mCycle == null || !mCycle.isRunning()) {

            if (mCycle != null && mCycle.isPaused()) mCycle.resume();

            // Loops from 0 to 4 linearly over mDuration * 2 ms and restarts forever. The listener
            // calls onShine when the value is 0, at the start of each loop, and a shine lasting
            // mDuration / 2 + mDuration ms fits inside each loop.
            mCycle = ValueAnimator.ofInt(0, 4);
            mCycle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (int) animation.getAnimatedValue();
                    if (val == 0) {
                        onShine(); // 一轮波动完成后开始下一轮
                    }
                }
            });
            mCycle.setDuration(mDuration * 2);
            mCycle.setInterpolator(new LinearInterpolator());
            mCycle.setRepeatCount(ValueAnimator.INFINITE);
            mCycle.setRepeatMode(ValueAnimator.RESTART);
            mCycle.start();
        }
    }

    public void onShine() {

        // A shine is skipped while the start or stop sweep is moving the same angles, so the two
        // effects never compete over mStartAngle and mEndAngle.
        if (mAnimatorStart != null && mAnimatorStart.isRunning() ||
                mAnimatorStop != null && mAnimatorStop.isRunning()) return;

        resetAngle();
        mIsAlpha = true; // 透明变化
        int delay = mDuration / 2;

        if (mCycleEnd == null || mCycleStart == null) {
            // Both shine animators run from 0 to 540, beyond a full turn, so the band travels past
            // the top and ticks beyond 360 degrees are drawn over the start of the ring again.
            // mCycleStart begins mDuration / 2 ms later, and the gap between the two values is the
            // band's length.
            mCycleEnd = ValueAnimator.ofInt(0, 540);
            mCycleEnd.setDuration(mDuration);
            mCycleEnd.setInterpolator(new AccelerateDecelerateInterpolator());
            mCycleEnd.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // While onActive has the loop paused, shine updates are dropped so they do not
                    // overwrite the sweep's angles.
                    if (mCycle.isPaused()) return;
                    mEndAngle = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });

            mCycleStart = ValueAnimator.ofInt(0, 540);
            mCycleStart.setDuration(mDuration);
            mCycleStart.setInterpolator(new AccelerateDecelerateInterpolator());
            mCycleStart.setStartDelay(delay);
            mCycleStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mCycle.isPaused()) return;
                    mStartAngle = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }

        mCycleEnd.start();
        mCycleStart.start();
    }

    // 重置画图角度
    private void resetAngle() {
        mStartAngle = 0;
        mEndAngle = 0;
        mIsAlpha = false;

        // Both shine animators are created together in onShine, so if either is non-null the other
        // is too, and both can be cancelled without a further null check.
        if (mCycleEnd != null && mCycleEnd.isRunning()
                || mCycleStart != null && mCycleStart.isRunning()) {
            mCycleEnd.cancel();
            mCycleStart.cancel();
        }
    }

    /**
     * Acts only once onShineCycle has created the loop. It clears the lit arc, stops any running
     * shine and cancels the loop.
     */
    public void onStop() {
        if (mCycle != null) {
            resetAngle();
            mCycle.cancel();
        }
    }
}
