/*
 * Stand-in for Trinea's AutoScrollViewPager (cn.trinea.android.view.autoscrollviewpager), which no
 * reachable registry serves: a ViewPager that turns to the next page every interval. Only the
 * members the app calls.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {
    private long mInterval = 1500;
    private boolean mIsCycle = true;

    private final Runnable mScroll = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    /**
     * With cycle on, the last page is followed by the first; otherwise paging stops there.
     */
    public void setCycle(boolean isCycle) {
        mIsCycle = isCycle;
    }

    public void startAutoScroll() {
        removeCallbacks(mScroll);
        postDelayed(mScroll, mInterval);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else if (mIsCycle) {
            setCurrentItem(0, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScroll);
        super.onDetachedFromWindow();
    }
}
