/*
 * Builds the tab row from a pager's adapter and keeps it in step with that pager. setViewPager
 * fills a horizontal LinearLayout with one equal-width TextView per page and registers one page
 * listener on the pager. The listener's scroll callback stores the visible page and its scroll
 * fraction in mPosition and mOffset, and onDraw reads them to slide the underline between two
 * tabs. The selection callback recolours the tabs through check. Child index and page index must
 * stay equal, because both check and onDraw look tabs up by page number.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

/**
 * Row of tabs, one for each page title of the pager set by setViewPager, with a line under the
 * current tab that slides along as the pager scrolls. A tap on a tab turns the pager to it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Holds one TextView per page in adapter order, so child i is the tab for page i.
     */
    private LinearLayout mContainer;
    private ViewPager mViewPager;
    /**
     * Written by the scroll listener and read in onDraw: the page whose left edge is on screen,
     * and the fraction from 0 to 1 of the way to the next page.
     */
    private int mPosition = 0;
    private float mOffset = 0;
    private int mCheckedColor;
    private int mUnCheckedColor;
    /**
     * Underline thickness in pixels, converted once from 2dp. For example, at density 3 it is 6
     * pixels.
     */
    private int mIndicatorHeight;
    private Paint mPaint = new Paint();

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fill-viewport lets the container stretch to the strip's width, so the weighted tabs
        // share the whole width instead of shrinking to their text.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and then the underline would never be drawn.
        setWillNotDraw(false);
        mCheckedColor = context.getResources().getColor(R.color.colorPrimary);
        mUnCheckedColor = context.getResources().getColor(R.color.colorTextSecondary);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mPaint.setColor(mCheckedColor);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reads the titles from the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Clearing the old tabs lets a second call rebuild the row without doubling it.
        mContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // With no adapter set, getAdapter returns null and getCount throws a NullPointerException.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each anonymous click listener captures its own final copy, so every tab turns the
            // pager to its own page.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 splits the row evenly. For example, three tabs on a 900 px
            // strip get 300 px each.
            mContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPosition = position;
                mOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                check(position);
            }
        });
        // Starts from the pager's current page, so colours and underline are right before any
        // scroll event arrives.
        mPosition = viewPager.getCurrentItem();
        check(mPosition);
    }

    private void check(int page) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            TextView tab = (TextView) mContainer.getChildAt(i);
            // Selected state also lets any state-list background or text colour on the tab react.
            tab.setSelected(i == page);
            tab.setTextColor(i == page ? mCheckedColor : mUnCheckedColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index outside the children, such as before setViewPager
        // or with an empty adapter, and then no underline is drawn.
        View tab = mContainer.getChildAt(mPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mContainer.getChildAt(mPosition + 1);
        // For example, the current tab spans 0..300, the next spans 300..600 and mOffset is 0.25,
        // so left becomes 75 and right becomes 375. On the last page there is no next tab, so the
        // underline stays put.
        if (next != null && mOffset > 0) {
            left += (next.getLeft() - left) * mOffset;
            right += (next.getRight() - right) * mOffset;
        }
        // Drawn along the bottom edge, mIndicatorHeight tall, in the checked colour the
        // constructor gave mPaint.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
    }
}
