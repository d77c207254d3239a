/*
 * Overlay with a round stop button near the bottom and a hint label near the top, which the user
 * finishes by pressing the button and dragging it upward. A down event inside the button's bounds
 * sets isPressd, marks the button pressed, dims the background and shows the label. Each move then
 * translates the button by the vertical drag distance, and once it has risen two fifths of this
 * view's height the listener's onFinish fires. Up or cancel animates the button back, and the idle
 * look is restored only when that animation ends.
 */
package cn.allenex.naptime.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.utils.DefAnimatorListener;

public class StopView extends RelativeLayout {
    private RelaxEndButton mRelaxEndButton;

    /**
     * Only one listener is held, so a later call replaces the earlier one, and null turns off the
     * finish callback.
     */
    public void setOnSwipeListener(OnSwipeListener listenter) {
        mOnSwipeListener = listenter;
    }


    public interface OnSwipeListener {
        void onFinish();
    }

    /**
     * True from an accepted press until onFinish fires or the release animation ends; it gates
     * move handling and makes any further down event be refused meanwhile.
     */
    private boolean isPressd = false;
    private OnSwipeListener mOnSwipeListener;
    /**
     * Touch position at press time in this view's coordinates; only its y is used, as the origin
     * of the drag offset.
     */
    private PointF mFirstPoint = new PointF();
    private Context mContext;
    private TextView mTextView;

    public StopView(Context context) {
        this(context, null);
    }

    public StopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StopView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Both children are built in code: the label is centered horizontally below a top margin and
     * starts invisible, and the button is a square of relax_end_button_width centered at the
     * bottom above a bottom margin. The button is added second, so it draws above the label.
     */
    public StopView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        layoutParams.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_four_times), 0, 0);
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_spectitle));
        mTextView.setText(context.getString(R.string.relax_end_description));
        mTextView.setLayoutParams(layoutParams);
        mTextView.setTextColor(context.getResources().getColor(R.color.colorButtonText));
        mTextView.setVisibility(View.INVISIBLE);
        addView(mTextView);
        layoutParams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.relax_end_button_width), context.getResources().getDimensionPixelSize(R.dimen.relax_end_button_width));
        layoutParams.addRule(CENTER_HORIZONTAL);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.relax_end_button_margin_buttom));
        mRelaxEndButton = new RelaxEndButton(context);
        mRelaxEndButton.setLayoutParams(layoutParams);
        mRelaxEndButton.setText(context.getString(R.string.relax_stop));
        mRelaxEndButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_input));
        mRelaxEndButton.setGravity(Gravity.CENTER);
        addView(mRelaxEndButton);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isPressd) {
                    // getTop and getBottom are layout bounds that ignore translationY, and the
                    // strict comparisons reject touches exactly on an edge.
                    if (event.getY() < mRelaxEndButton.getBottom()
                            && event.getY() > mRelaxEndButton.getTop()) {
                        if (event.getX() < mRelaxEndButton.getRight() && event.getX() > mRelaxEndButton.getLeft()) {
                            mFirstPoint.set(event.getX(), event.getY());
                            isPressd = true;
                            reloadButton();
                            setBackgroundColor(0x99000000);
                            mTextView.setVisibility(View.VISIBLE);
                        } else {
                            // Returning false for a down event means this view gets no further
                            // events of that gesture.
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }


                return true;
            case MotionEvent.ACTION_MOVE:
                if (isPressd) {
                    // The offset is relative to the press point, so dragging up gives a negative
                    // translation; pressing at y=1500 and moving to y=1100 lifts the button 400
                    // px.
                    mRelaxEndButton.setTranslationY(event.getY() - mFirstPoint.y);
                    // Integer arithmetic: with a height of 1920 the threshold is -1920*2/5 = -768,
                    // so the button must rise 768 px; downward drags give positive values and
                    // never trigger.
                    if (mRelaxEndButton.getTranslationY() <= -getHeight() * 2 / 5) {
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onFinish();
                            // Clearing the flag stops later moves from firing onFinish again; the
                            // button stays where it is until up or cancel runs release.
                            isPressd = false;
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs even when no drag was accepted, so each up or cancel that reaches this view
                // starts a release animation.
                release();
                break;
        }

        return true;
    }

    private void release() {
        // The target is getHeight() minus activity_vertical_margin minus the button's layout
        // bottom; with height 1920, margin 48 and bottom 1800 the button animates to translationY
        // 72, first pulling slightly the other way and overshooting before settling.
        ValueAnimator animator = ObjectAnimator.ofFloat(mRelaxEndButton, "translationY", getHeight() - mContext.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin) - mRelaxEndButton.getBottom());
        animator.setDuration(500);
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        // State is reset only in onAnimationEnd, so isPressd stays true for the 500 ms and new
        // presses are refused until then.
        animator.addListener(new DefAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isPressd = false;
                reloadButton();
                setBackgroundColor(Color.TRANSPARENT);
                mTextView.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Mirrors isPressd into the button's pressed state; it is called right after the flag is set
     * on press and after it is cleared at the end of release.
     */
    private void reloadButton() {
        mRelaxEndButton.setPressed(isPressd);
    }
}
