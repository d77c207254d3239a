package cn.allenex.naptime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import cn.allenex.naptime.R;

/**
 * The ring on the nap page. Disconnected it is a plain outline; connected it is filled. onActive
 * and onInActive animate between the two, onActived and reset jump to them.
 */
public class CircleView extends View {
    private float mProgress = 0; // 0 disconnected, 1 connected
    private int mDuration = 1000;
    private int mStrokeWidth = 2; // dp
    private int mActiveColor;
    private int mInActiveColor;
    private ValueAnimator mAnimator;
    private Paint mPaint = new Paint();

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStrokeWidth, getResources().getDisplayMetrics());
        mActiveColor = context.getResources().getColor(R.color.colorPrimary);
        mInActiveColor = context.getResources().getColor(R.color.colorTextSecondary);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - mStrokeWidth;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mProgress > 0 ? mActiveColor : mInActiveColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
        if (mProgress > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius * mProgress, mPaint);
        }
    }

    /**
     * Fills the ring from the centre out.
     */
    public void onActive() {
        animateTo(1);
    }

    public void onActived() {
        setProgress(1);
    }

    /**
     * Empties the ring back to the outline.
     */
    public void onInActive() {
        animateTo(0);
    }

    public void reset() {
        setProgress(0);
    }

    private void animateTo(float progress) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, progress);
        mAnimator.setDuration(mDuration);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void setProgress(float progress) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mProgress = progress;
        invalidate();
    }
}
