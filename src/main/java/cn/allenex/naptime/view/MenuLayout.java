package cn.allenex.naptime.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

/**
 * Bottom bar of the home screen: one tab for each page (nap, data, me). It follows the pager set
 * by setViewPager, and a tap on a tab turns the pager to that page.
 */
public class MenuLayout extends LinearLayout {
    private static final int[] TITLES = {R.string.nap_nap, R.string.data_data, R.string.set_me};
    private TextView[] mTabs = new TextView[TITLES.length];
    private ViewPager mViewPager;
    private int mCheckedColor;
    private int mUnCheckedColor;

    public MenuLayout(Context context) {
        this(context, null);
    }

    public MenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mCheckedColor = context.getResources().getColor(R.color.colorPrimary);
        mUnCheckedColor = context.getResources().getColor(R.color.colorTextSecondary);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < TITLES.length; i++) {
            final int page = i;
            TextView tab = new TextView(context);
            tab.setText(TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(page, false);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mTabs[i] = tab;
        }
        check(0);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                check(position);
            }
        });
        check(viewPager.getCurrentItem());
    }

    private void check(int page) {
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == page);
            mTabs[i].setTextColor(i == page ? mCheckedColor : mUnCheckedColor);
        }
    }
}
