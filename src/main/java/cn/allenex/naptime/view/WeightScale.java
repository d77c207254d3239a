/*
 * Draws a circular tick dial centred on the bottom edge of the view, with a fixed pointer at the
 * top, and lets the user turn it by dragging, by flinging or through calls that set an integer
 * value. The single angle mRotation is the shared state: touch moves, the fling animator and the
 * snap animator all go through setScaleRotation, which clamps it to the range set by mMinValue and
 * mMaxValue and asks for a redraw. Each unit of value equals mAngle degrees, so rotation 0 puts
 * mDefValue under the pointer. onDraw paints the ticks, pointer and labels from that angle, then
 * reports the rounded value to the WeightListener. When a touch ends, a slow release snaps
 * straight to the nearest whole value, while a fast one first runs a decelerating fling and snaps
 * when it ends.
 */
package cn.allenex.naptime.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.allenex.naptime.R;
import cn.allenex.naptime.utils.DefAnimatorListener;

/**
 * Rotating weight scale dial with a fixed pointer.
 */
public class WeightScale extends View {

    private static final String TAG = "WeightScale";
    /**
     * Receives the dial centre in onLayout and the touch-down point, and supplies the angle added
     * to the rotation on each move.
     */
    private WeightIndicator mIndicator;
    /**
     * Fling animator: animates the lift-off velocity down to 0, and each frame's value becomes a
     * rotation step; a new one is created for each fling.
     */
    private ValueAnimator mAnimatorFling;
    /**
     * Snap animator used by setValueSmooth; it interpolates the rotation itself, not a step, from
     * the current angle to the target.
     */
    private ValueAnimator mAnimatorRelease;
    private VelocityTracker mVelocityTracker;
    private WeightListener mWeightListener;
    private Paint mPaint = new Paint();
    /**
     * Fill colour of the box painted behind each label before its text.
     */
    private int mBackColor = 0xffffffff;
    private int mLargeScaleColor = 0xff00bcd4;
    private int mSmallScaleColor = 0xff999999;
    private int mPointerColor = 0xffff0000;
    /**
     * These sizes are in dp (the text size in sp) until init converts them once to whole pixels;
     * after that they hold pixels.
     */
    private int mLargeScaleWidth = 4;
    private int mSmallScaleWidth = 2;
    private int mPointerWidth = 2;
    private int mLargeScaleLen = 45;
    private int mSmallScaleLen = 15;
    private int mPointerLen = 255;
    /**
     * Tick marks start at mOuterRadius and point outward; labels sit in the band between
     * mInnerRadius and mOuterRadius.
     */
    private int mOuterRadius = 271;
    private int mInnerRadius = 255;
    private int mBigPointRadius = 8;
    private int mSmallPointRadius = 4;
    private int mTextSize = 16;
    private int mAngle = 4;  // angle between small scale marks, in degrees
    /**
     * Fling threshold in pixels per second, taken from ViewConfiguration; slower releases snap
     * without a fling.
     */
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private String mUint = "kg";
    /**
     * Value under the pointer when mRotation is 0, and the origin the labels count from in steps
     * of 5.
     */
    private int mDefValue = 60;
    private int mMinValue = 0;
    private int mMaxValue = 1000;
    /**
     * Dial angle in degrees, clockwise positive as with Canvas.rotate; the value is mDefValue -
     * mRotation / mAngle, so turning clockwise lowers it.
     */
    private float mRotation = 0;
    /**
     * Extra tilt of the pointer only, set by startSwing; it never changes the value.
     */
    private float mPointerRotation = 0;
    /**
     * Id of the pointer that went down; its velocity is read on release.
     */
    private int mActivePointerId = INVALID_POINTER;
    private static final int INVALID_POINTER = -1;
    /**
     * Fling length in ms; the snap animation lasts a third of it (1000 / 3 = 333 ms).
     */
    private int mReleaseDuration = 1000;
    /**
     * Reused for each label's background box, so drawing a label needs no new rectangle.
     */
    private RectF mTextRect=new RectF();


    public WeightScale(Context context) {
        this(context, null);
    }

    public WeightScale(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeightScale(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors delegate here, so init runs once per instance.
     */
    public WeightScale(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Converts the dp/sp defaults to pixels by truncating, e.g. 4 dp at density 2.625 gives 10.5,
     * stored as 10. Only the range, default value and unit come from XML; colours and sizes keep
     * their field values.
     */
    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mLargeScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLargeScaleWidth, dm);
        mSmallScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSmallScaleWidth, dm);
        mPointerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointerWidth, dm);
        mLargeScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLargeScaleLen, dm);
        mSmallScaleLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSmallScaleLen, dm);
        mPointerLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointerLen, dm);
        mOuterRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mOuterRadius, dm);
        mInnerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mInnerRadius, dm);
        mBigPointRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBigPointRadius, dm);
        mSmallPointRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSmallPointRadius, dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, dm);

        // Attributes missing from XML keep the field values: range 0 to 1000, default 60, unit kg.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WeightScale);
        mMaxValue = typedArray.getInteger(R.styleable.WeightScale_maxValue, mMaxValue);
        mMinValue = typedArray.getInteger(R.styleable.WeightScale_minValue, mMinValue);
        mDefValue = typedArray.getInteger(R.styleable.WeightScale_defValue, mDefValue);
        String string = typedArray.getString(R.styleable.WeightScale_uint);
        if (string == null) {
            string = mUint;
        }
        mUint = string;
        typedArray.recycle();

        // All draw methods share this paint, so each one sets the colour, width and style it needs
        // before drawing.
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mSmallScaleColor);
        mPaint.setStrokeWidth(mSmallScaleWidth);
        mPaint.setTextSize(mTextSize);

        mIndicator = new WeightIndicator();

        // Fling velocity limits.
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The dial turns about the bottom-centre of the view, the same pivot drawScale and
        // drawText rotate about.
        mIndicator.setCenterPoint(getWidth() / 2, getHeight());
    }

    /**
     * The listener is called after painting and fires on every redraw, so it can get the same
     * value many times, including on each animation frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScaleVisiable(canvas);
        drawPointer(canvas);
        drawText(canvas);
        changeValue();
    }


    /**
     * Draws one radial tick of length scaleLen, starting mOuterRadius above the centre and
     * pointing outward, and repeats it every angle degrees after first turning the canvas by
     * mRotation. With mAngle 4 that gives 360 / 4 = 90 small ticks, and at 20 degrees 18 large
     * ticks that fall on every fifth small tick. The canvas is left rotated, so callers must save
     * and restore around the call.
     */
    private void drawScale(Canvas canvas, int color, int scaleWidth, int angle, int scaleLen) {
        int width = getWidth();
        int height = getHeight();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(scaleWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(width / 2, height - mOuterRadius);
        path.lineTo(width / 2, height - mOuterRadius - scaleLen);
        path.close();
        canvas.rotate(mRotation, width / 2, height);
        for (int i = 0; i < 360 / angle; i++) {
            canvas.rotate(angle, width / 2, height);
            canvas.drawPath(path, mPaint);
        }
    }

    /**
     * Small ticks go first so the coloured large ticks are painted over the small ones at the same
     * angles.
     */
    private void drawScaleVisiable(Canvas canvas) {
        drawSmallScale(canvas);
        drawLargeScale(canvas);
    }

    private void drawSmallScale(Canvas canvas) {
        int saveCount = canvas.save();
        drawScale(canvas, mSmallScaleColor, mSmallScaleWidth, mAngle, mSmallScaleLen);
        canvas.restoreToCount(saveCount);
    }

    private void drawLargeScale(Canvas canvas) {
        int saveCount = canvas.save();
        drawScale(canvas, mLargeScaleColor, mLargeScaleWidth, mAngle * 5, mLargeScaleLen);
        canvas.restoreToCount(saveCount);
    }


    /**
     * The pointer hangs from the top edge, from y = 0 to mPointerLen, with a small dot at its tip
     * and a large dot near its lower end. It pivots about the large dot's centre, so startSwing
     * rocks it around that point. It ignores mRotation and stays put while the dial turns.
     */
    private void drawPointer(Canvas canvas) {
        int width = getWidth();
        mPaint.setColor(mPointerColor);
        mPaint.setStrokeWidth(mPointerWidth);
        mPaint.setStyle(Paint.Style.FILL);
        int saveCount = canvas.save();
        canvas.rotate(mPointerRotation, width / 2, mPointerLen - mBigPointRadius);
        canvas.drawLine(width / 2, 0, width / 2, mPointerLen, mPaint);
        canvas.drawCircle(width / 2, mSmallPointRadius, mSmallPointRadius, mPaint);
        canvas.drawCircle(width / 2, mPointerLen - mBigPointRadius, mBigPointRadius, mPaint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Splits the labels into a clockwise run with rising values and a counter-clockwise run with
     * falling values, both starting at mDefValue and sized so together they cover about one turn.
     * Example with 20 degrees per label (18 per turn): at mRotation -100 (value 85 for default
     * 60), offsetCnt = (int)(-5.0) = -5 and count = 9 + 5 = 14. The first run draws 60 to 125 at
     * -100 to 160 degrees; the second, with count 4, draws 60 down to 45 at -100 to -160 degrees.
     */
    private void drawText(Canvas canvas) {
        mPaint.setColor(mSmallScaleColor);
        mPaint.setStyle(Paint.Style.FILL);
        int angle = mAngle * 5;
        int totalCnt = 360 / angle;
        int offsetCnt = (int) (mRotation / angle);
        int count = totalCnt / 2 - offsetCnt;
        drawText(canvas, count, 1);
        count = totalCnt - count;
        drawText(canvas, count, -1);
    }

    /**
     * Starts at the label for mDefValue, turned to mRotation, and each step moves 20 degrees and 5
     * units in the given direction.
     */
    private void drawText(Canvas canvas, int count, int direction) {
        int saveCount = canvas.save();
        int width = getWidth();
        int height = getHeight();
        int angle = mAngle * 5;
        int totalCnt = 360 / angle;
        canvas.rotate(mRotation, width / 2, height);
        for (int i = 0; i < count; i++) {
            int value = mDefValue + direction * i * 5;
            // Skips values outside the min/max range. When count goes past a full turn it also
            // skips indices up to count - totalCnt: count 19 with 18 per turn skips i = 0 and 1,
            // so the labels do not overlap where the run wraps round.
            if (count - totalCnt < i && value <= mMaxValue && value >= mMinValue) {
                String string = value + mUint;
                float textWidth=mPaint.measureText(string);
                mTextRect.set(width / 2 - textWidth/2, height - mOuterRadius, width / 2 + textWidth/2, height - mInnerRadius);
                // The box spans the label's text width and the band between the two radii; the
                // text is then drawn on it with its baseline at the inner radius.
                mPaint.setColor(mBackColor);
                canvas.drawRect(mTextRect,mPaint);
                mPaint.setColor(mSmallScaleColor);
                canvas.drawText(string, width / 2 - mPaint.measureText(string) / 2, height - mInnerRadius, mPaint);
            }
            canvas.rotate(angle * direction, width / 2, height);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Always returns true, so the view keeps getting the rest of the gesture after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The finger takes the dial over from a running fling or snap.
                if (mAnimatorRelease != null) {
                    mAnimatorRelease.pause();
                }
                if (mAnimatorFling != null) {
                    mAnimatorFling.pause();
                }
                // Records the start point so the first move measures its sweep from here;
                // resetting the tracker stops an earlier gesture from affecting this fling.
                mIndicator.setLastPoint(event.getX(), event.getY());
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                initOrResetVelocityTracker();
                mVelocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
                if (activePointerIndex == -1) {
                    Log.e("refresh", "Invalid pointerId=" + mActivePointerId + " in onTouchEvent");
                    break;
                }
                // setScaleRotation clamps the sum, so dragging past either end of the range leaves
                // the dial pinned at that end.
                double sweepAngle = mIndicator.getSweepAngle(new PointF(event.getX(), event.getY()));
                setScaleRotation((float) (getScaleRotation() + sweepAngle));
                obtainVelocityTracker(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, the unit of the fling threshold. Only
                // horizontal velocity counts: a rightward fling turns the dial clockwise and
                // lowers the value.
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);
                if (Math.abs(initialVelocity) < mMinimumVelocity) {
                    initialVelocity = 0;
                }
                release(initialVelocity);
                break;
            }
        }
        return true;
    }

    /**
     * Clamps to the range from calRotation(mMaxValue) to calRotation(mMinValue); the max gives the
     * lower bound because higher values need a more negative rotation. With the defaults that
     * range is -3760 to 240, so 300 becomes 240, which is value 0.
     */
    private void setScaleRotation(float scaleRotation) {
        if (scaleRotation < calRotation(mMaxValue)) {
            mRotation = calRotation(mMaxValue);
        } else if (scaleRotation > calRotation(mMinValue)) {
            mRotation = calRotation(mMinValue);
        } else {
            mRotation = scaleRotation;
        }
        invalidate();
    }

    private float getScaleRotation() {
        return mRotation;
    }

    /**
     * A zero velocity snaps at once. Otherwise any running animations are paused, and a fling
     * animates the velocity from its lift-off value down to 0 over mReleaseDuration, then snaps
     * when it ends. Both paths recycle the tracker, so the next touch gets a fresh one.
     */
    private void release(final int initialVelocity) {
        if (initialVelocity == 0) {
            setNearValue();
        } else {
            if (mAnimatorRelease != null && mAnimatorRelease.isStarted()) {
                mAnimatorRelease.pause();
            }
            if (mAnimatorFling != null && mAnimatorFling.isStarted()) {
                mAnimatorFling.pause();
            }
            mAnimatorFling = ObjectAnimator.ofFloat(initialVelocity, 0);
            mAnimatorFling.setDuration(mReleaseDuration);
            mAnimatorFling.setInterpolator(new DecelerateInterpolator());
            mAnimatorFling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame adds velocity / 1000 degrees: at 2000 px/s the first frames add
                    // about 2 degrees each, shrinking to 0. The step is per frame, not per elapsed
                    // time.
                    float offset = (float) mAnimatorFling.getAnimatedValue() / 1000;
                    setScaleRotation(getScaleRotation() + offset);
                }
            });
            mAnimatorFling.addListener(new DefAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Snaps to the nearest whole value once the fling stops, even if the dial was
                    // held at a range limit.
                    setNearValue();
                }
            });
            mAnimatorFling.start();
        }
        releaseVelocityTracker();
    }

    /**
     * Creates a tracker if none exists, so moves are still recorded without a preceding
     * ACTION_DOWN.
     */
    private void obtainVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    /**
     * Returns the tracker to the system pool; it must not be used afterwards, hence the null.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Rotation that puts value under the pointer, at mAngle degrees per unit counted from
     * mDefValue; for 65 with the defaults, 4 * (60 - 65) = -20 degrees.
     */
    private float calRotation(int value) {
        return mAngle * (mDefValue - value);
    }

    /**
     * Jumps without animation; out-of-range values are ignored, not clamped.
     */
    public void setValue(int value) {
        if (value <= mMaxValue && value >= mMinValue) {
            setScaleRotation(calRotation(value));
        }
    }

    /**
     * Animates mRotation from its current angle to the target over 333 ms, slowing at the end. A
     * running snap is paused and replaced, and out-of-range values are ignored.
     */
    public void setValueSmooth(int value) {
        if (value <= mMaxValue && value >= mMinValue) {
            if (mAnimatorRelease != null && mAnimatorRelease.isStarted()) {
                mAnimatorRelease.pause();
            }
            mAnimatorRelease = ObjectAnimator.ofFloat(mRotation, calRotation(value));
            mAnimatorRelease.setDuration(mReleaseDuration / 3);
            mAnimatorRelease.setInterpolator(new DecelerateInterpolator());
            mAnimatorRelease.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float offset = (float) mAnimatorRelease.getAnimatedValue();
                    setScaleRotation(offset);
                }
            });
            mAnimatorRelease.start();
        }
    }

    /**
     * Inverse of calRotation, rounded: rotation -10 gives 60 + 2.5 = 62.5, which Math.round makes
     * 63; -9 gives 62.25, which becomes 62.
     */
    private int getCurValue() {
        return Math.round(mDefValue - mRotation / mAngle);
    }

    /**
     * Snaps to the whole value whose rotation is nearest the current angle.
     */
    private void setNearValue() {
        setValueSmooth(getCurValue());
    }

    /**
     * Sets the pointer rotation and redraws.
     *
     * @param rotation
     */
    private void setPointerRotation(float rotation) {
        mPointerRotation = rotation;
        this.invalidate();
    }

    /**
     * Rocks only the pointer 20 degrees one way, back, 20 degrees the other way and back, over
     * 2000 ms at constant speed; mRotation and the reported value stay unchanged.
     */
    public void startSwing() {
        ValueAnimator animator = ObjectAnimator.ofFloat(0, mAngle * 5, 0, -mAngle * 5, 0);
        animator.setDuration(mReleaseDuration * 2);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rotation = (float) animator.getAnimatedValue();
                setPointerRotation(rotation);
            }
        });
        animator.start();
    }

    /**
     * Does nothing until a listener is set.
     */
    private void changeValue() {
        if (mWeightListener != null) {
            mWeightListener.onChange(getCurValue());
        }
    }

    public void setWeightListener(WeightListener weightListener) {
        this.mWeightListener = weightListener;
    }

    /**
     * Receives the current whole value after each redraw.
     */
    public interface WeightListener {
        void onChange(int value);
    }
}
