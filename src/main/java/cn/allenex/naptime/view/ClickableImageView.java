package cn.allenex.naptime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image that toggles a checked state on each click (the password eye). The state is added to the
 * drawable state as state_checked, so a selector can tell it apart.
 */
public class ClickableImageView extends ImageView {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked = false;
    private OnCheckedChangedListener mOnCheckedChangedListener;

    public ClickableImageView(Context context) {
        this(context, null);
    }

    public ClickableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        mChecked = !mChecked;
        refreshDrawableState();
        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onChanged(mChecked);
        }
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mOnCheckedChangedListener = listener;
    }

    public interface OnCheckedChangedListener {
        void onChanged(boolean checked);
    }
}
