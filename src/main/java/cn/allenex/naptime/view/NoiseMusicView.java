/*
 * Lays out one row of a noise-music list: an icon on the left, a name that stretches over the
 * space between, and a check image on the right marking the chosen item. init builds the three
 * children and adds them in that order. The setters then change the text, the icon, the icon's
 * visibility and the check's visibility without rebuilding anything.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

public class NoiseMusicView extends LinearLayout {
    private ImageView mNoiseImage;
    private TextView mNoiseName;
    private ImageView mStateImage;

    public NoiseMusicView(Context context) {
        this(context, null);
    }

    public NoiseMusicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoiseMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NoiseMusicView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * No XML attributes are read; each child's content comes from the defaults set here or from
     * the setters.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        Resources mResources = context.getResources();

        //最左边的显示图片
        LinearLayout.LayoutParams mNoiseImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //为中间的TextView预留空间
        mNoiseImageParams.setMarginEnd(mResources.getDimensionPixelSize(R.dimen.activity_horizontal_margin));
        // Centre gravity in a horizontal row centres the icon vertically against the taller of its
        // siblings.
        mNoiseImageParams.gravity = Gravity.CENTER;
        mNoiseImage = new ImageView(context);
        mNoiseImage.setImageResource(R.mipmap.ic_alarm_setting_tip);
        mNoiseImage.setLayoutParams(mNoiseImageParams);

        //最右边的选中状态指示
        LinearLayout.LayoutParams mStateImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mStateImageParams.gravity = Gravity.CENTER;
        mStateImage = new ImageView(context);
        // The check is visible from the start; setState(false) is needed to hide it.
        mStateImage.setImageResource(R.mipmap.ic_noise_choose);
        mStateImage.setLayoutParams(mStateImageParams);

        //中间的描述文字
        LinearLayout.LayoutParams nameTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mNoiseName = new TextView(context);
        int mNoisePadding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_quarter);
        mNoiseName.setPadding(0, mNoisePadding, 0, mNoisePadding);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX uses it as-is instead of scaling
        // it again as sp.
        mNoiseName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_input));
        mNoiseName.setTextColor(mResources.getColor(R.color.colorTextImportant));
        mNoiseName.setLayoutParams(nameTextParams);

        // Add order fixes the left-to-right order: icon, name, check.
        addView(mNoiseImage);
        addView(mNoiseName);
        addView(mStateImage);
    }

    public void setText(CharSequence mText) {
        mNoiseName.setText(mText);
    }

    public void setImageResource(@DrawableRes int mResource) {
        mNoiseImage.setImageResource(mResource);
    }

    public void setImageHidden(boolean isHidden) {
        // GONE removes the icon together with its end margin, so the name moves to the left edge.
        mNoiseImage.setVisibility(isHidden ? GONE : VISIBLE);
    }

    public void setState(boolean mState) {
        // INVISIBLE keeps the check's space, so the name's width is the same whether the row is
        // chosen or not.
        if (mState) {
            mStateImage.setVisibility(VISIBLE);
        } else {
            mStateImage.setVisibility(INVISIBLE);
        }
    }
}
