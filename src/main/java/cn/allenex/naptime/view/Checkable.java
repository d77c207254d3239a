/*
 * Polls a view's scroll offset on a background thread every mDuration ms and, when the offset has
 * not changed between two polls, sends MSG_SCROLL_OVER to the handler and stops. The offset is
 * horizontal for a HorizontalScrollView and vertical for any other view. startCheck launches a
 * thread only when no check is running.
 */
package cn.allenex.naptime.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 滚动视图滚动状态检测器
 */
public class Checkable implements Runnable {
    public static final int MSG_SCROLL_OVER = 0x11;
    private volatile boolean isFinish = true;
    private Handler mHandler;
    private View mScrollView;
    /**
     * Kept across runs: a new check compares its first poll with the last offset of the previous
     * run.
     */
    private int curScroll = 0;
    private int mDuration = 50;

    public Checkable(Handler handler, View view) {
        this.mHandler = handler;
        this.mScrollView = view;
    }

    public Checkable(Handler handler, View view, int druaction) {
        this(handler, view);
        this.mDuration = druaction;
    }

    @Override
    public void run() {
        while (!isFinish) {
            try {
                Thread.sleep(mDuration);
                int x;
                if (mScrollView instanceof HorizontalScrollView)
                    x = mScrollView.getScrollX();
                else
                    x = mScrollView.getScrollY();
                int diff = Math.abs(curScroll - x);
                curScroll = x;
                if (diff <= 0) {
                    Message msg = new Message();
                    msg.what = MSG_SCROLL_OVER;
                    mHandler.sendMessage(msg);
                    finish();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void finish() {
        isFinish = true;
    }

    public void startCheck() {
        if (isFinish) {
            isFinish = false;
            new Thread(this).start();
        }
    }
}
