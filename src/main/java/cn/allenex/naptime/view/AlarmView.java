/*
 * A full-size alarm screen whose inflated content the user drags upward to dismiss. Each touch
 * gesture moves the content by the finger's vertical delta, and it is never allowed below its
 * starting top. On release, a drag longer than the minimum offset fades the content and slides it
 * further up, then hides the view and calls the listener. A shorter drag bounces it back. Every
 * visibility change rewrites the time text with the current hour and minute.
 */
package cn.allenex.naptime.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmView extends RelativeLayout {

    private OnAlarmListener mAlarmListener;
    private TextView mTime;
    private View mContent;
    /**
     * Y of the previous touch event, so each move shifts the content by the delta since the last
     * event rather than since the initial press.
     */
    private int mLsatPosition = -1;
    /**
     * Starts in dp and is turned into pixels in the constructor; a release dragged further up than
     * this dismisses the alarm.
     */
    private int mMinOffset = 64;

    public AlarmView(Context context) {
        this(context, null);
    }

    public AlarmView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlarmView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlarmView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, at a density of 2.0 the 64 dp threshold becomes 128 px.
        mMinOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMinOffset, dm);
        View content = LayoutInflater.from(context).inflate(R.layout.layout_relax_alarm, null);
        mTime = content.findViewById(R.id.alarm_time);
        // Inflating with a null parent leaves the content without layout params, so full-size
        // params are set here before adding it.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        content.setLayoutParams(layoutParams);
        addView(content);
        mContent = content;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int curPosition = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLsatPosition = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                curPosition = (int) event.getY();

                // Example: last Y 400 and current Y 380 gives moveBy(-20), lifting the content 20
                // px.
                moveBy(curPosition - mLsatPosition);

                mLsatPosition = curPosition;
                break;
            case MotionEvent.ACTION_UP:
                onRelease();
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the later MOVE and UP events of the
        // gesture coming to this view.
        return true;
    }

    private void moveBy(int offset) {
        int top = mContent.getTop();
        // Example: top -20 and offset +30 gives 10 > 0, so the content is shifted by 20 and lands
        // with top 0 instead of going below.
        if (top + offset > 0) {
            // clamp the content at its original position
            mContent.offsetTopAndBottom(-top);
        } else {
            mContent.offsetTopAndBottom(offset);
        }
    }

    private void onRelease() {
        // After moveBy the top is at most 0, so a negative value is how far the content has been
        // dragged up.
        int offset = mContent.getTop();
        // Example: top -300 against a 128 px threshold gives 300 > 128, so the dismiss branch
        // runs.
        if (-offset > mMinOffset) {
            // The translation runs from 0 to the (negative) top, carrying the content a further
            // equal distance up while it fades.
            ValueAnimator translationY = ObjectAnimator.ofFloat(mContent, "translationY", 0, offset);
            ValueAnimator alpha = ObjectAnimator.ofFloat(mContent, "alpha", 1.0f, 0.25f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationY, alpha);
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Because setVisibility is overridden, hiding the view here also rewrites the
                    // time text.
                    setVisibility(GONE);

                    if (mAlarmListener != null) {
                        mAlarmListener.onEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        } else {
            // Translating by -offset cancels the layout offset, e.g. top -50 animates to +50 and
            // the content bounces back to where it started.
            ValueAnimator animator = ObjectAnimator.ofFloat(mContent, "translationY", 0, -offset);
            animator.setDuration(500);
            animator.setInterpolator(new BounceInterpolator());
            animator.start();
        }
    }

    public void setAlarmListener(OnAlarmListener alarmListener) {
        mAlarmListener = alarmListener;
    }

    public interface OnAlarmListener {
        public void onEnd();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Runs on every visibility change, so a shown alarm displays the time of the moment it was
        // shown.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        mTime.setText(format.format(calendar.getTimeInMillis()));
    }
}
