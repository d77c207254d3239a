package cn.allenex.naptime.view;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down from the given time once a second on the UI thread, from construction on, and
 * reports each second left until it reports (0, 0, 0) and stops. resetTime starts it again.
 */
public class TimeoutManager {
    private int mSeconds;
    private OnTimeRunListener mOnTimeRunListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSeconds--;
            if (mOnTimeRunListener != null) {
                mOnTimeRunListener.onTimeRun(mSeconds / 3600, mSeconds / 60 % 60, mSeconds % 60);
            }
            if (mSeconds > 0) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public TimeoutManager(int hour, int min, int sec, OnTimeRunListener listener) {
        mOnTimeRunListener = listener;
        resetTime(hour, min, sec);
    }

    /**
     * Drops the running countdown and starts one from the given time.
     */
    public void resetTime(int hour, int min, int sec) {
        mHandler.removeCallbacks(mTick);
        mSeconds = hour * 3600 + min * 60 + sec;
        if (mSeconds > 0) {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    public interface OnTimeRunListener {
        void onTimeRun(int hour, int min, int sec);
    }
}
