package cn.allenex.naptime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one of several texts (or views) at a time, each added under a key, and scrolls up or down
 * to the one asked for by scrollToText. The first one added shows first.
 */
public class ScrollText extends ViewAnimator {
    private List<String> mKeys = new ArrayList<>();
    private int mDuration = 300;

    public ScrollText(Context context) {
        this(context, null);
    }

    public ScrollText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addText(View view, String key) {
        mKeys.add(key);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Adds a plain text, kept under the text itself.
     */
    public void addText(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        addText(textView, text);
    }

    /**
     * Unknown keys and the one showing are left alone. A later text comes in from below, an
     * earlier one from above.
     */
    public void scrollToText(String key) {
        int index = mKeys.indexOf(key);
        int current = getDisplayedChild();
        if (index < 0 || index == current) {
            return;
        }
        float direction = index > current ? 1 : -1;
        setInAnimation(slide(direction, 0));
        setOutAnimation(slide(0, -direction));
        setDisplayedChild(index);
    }

    private Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(mDuration);
        return animation;
    }
}
