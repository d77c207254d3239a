/*
 * Hosts the inflated view_lock layout as a full-size child, starts its frame animation and lets
 * the user drag that child sideways. A touch down records the finger position, each move shifts
 * the child by the distance moved, and lifting the finger animates it back.
 */
package cn.allenex.naptime.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import cn.allenex.naptime.R;

public class LockViews extends FrameLayout {
    private PointF firstPoint = new PointF();
    private View content = null;

    public LockViews(@NonNull Context context, @Nullable AttributeSet attrs,
                     int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        View lockLayout = LayoutInflater.from(context)
                .inflate(R.layout.view_lock, null);
        FrameLayout.LayoutParams fp =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        lockLayout.setLayoutParams(fp);
        this.content = lockLayout;
        addView(lockLayout);
        initAnim();
    }

    public LockViews(@NonNull Context context) {
        this(context, null);
    }

    public LockViews(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockViews(@NonNull Context context, @Nullable AttributeSet attrs,
                     int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void initAnim() {
        View animView = findViewById(R.id.lock_anim);
        // The lock_anim view's background must be an AnimationDrawable, or this cast fails.
        // Starting it here runs the frames from construction onwards.
        AnimationDrawable drawable = (AnimationDrawable) animView.getBackground();
        drawable.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // 只跟随向右拖动
                if (!(content.getTranslationX() < 0)) {
                    content.setTranslationX(event.getX() - firstPoint.x);
                }
                break;
            case MotionEvent.ACTION_UP:
                release();
                break;
        }
        // Returning true claims the whole gesture, which is what lets the MOVE and UP events reach
        // this view after DOWN.
        return true;
    }

    private void release() {
        // Animates translationX over 200 ms to the child's left position in this layout; for a
        // child at left 0, that returns it to its resting place.
        ValueAnimator animator = ObjectAnimator.ofFloat(content, "translationX",
                content.getLeft());
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }
}
