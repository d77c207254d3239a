/*
 * TextView driven by a TimeoutManager set to 0 h 0 min 60 s. Each callback with time left shows
 * the prefix and the seconds in the secondary color. A callback at 0:0:0 shows the prefix alone in
 * the primary color and sets the timeout flag. The prefix is the text before the first space,
 * captured whenever the window gains focus, and resetTimer restarts the count.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.allenex.naptime.R;

public class TimeoutTextView extends TextView {
    private int mSeconds = 60;
    private TimeoutManager mTimeoutManager;
    private boolean mIsTimeout = false;
    private String mText = "";
    private int mDefColor = 0xff000000;
    private int mActColor = 0xff000000;

    public TimeoutTextView(Context context) {
        this(context, null);
    }

    public TimeoutTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeoutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimeoutTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        mDefColor = context.getResources().getColor(R.color.colorTextSecondary);
        mActColor = context.getResources().getColor(R.color.colorPrimary);

        mTimeoutManager = new TimeoutManager(0, 0, mSeconds, new TimeoutManager.OnTimeRunListener() {
            @Override
            public void onTimeRun(int hour, int min, int sec) {
                // Only the seconds field is shown, so the prefix "Send" with 45 left reads "Send
                // （45）".
                if (hour == 0 && min == 0 && sec == 0) {
                    mIsTimeout = true;
                    TimeoutTextView.this.setText(mText);
                    TimeoutTextView.this.setTextColor(mActColor);
                } else {
                    TimeoutTextView.this.setText(mText + " （" +sec + "）");
                    TimeoutTextView.this.setTextColor(mDefColor);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // 初始文字内容为前缀.
        if (hasWindowFocus) {
            String text = getText().toString();
            // Splitting at the first space strips a " （n）" suffix, so regaining focus mid-count
            // keeps only the prefix; text without spaces is kept whole.
            mText = text.split(" ")[0];
        }
    }

    public boolean isTimeout() {
        return mIsTimeout;
    }

    public void resetTimer() {
        // Cleared before the restart so isTimeout reads false until the next zero callback.
        mIsTimeout = false;
        mTimeoutManager.resetTime(0, 0, mSeconds);
    }
}
