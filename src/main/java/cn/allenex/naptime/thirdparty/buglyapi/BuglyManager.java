package cn.allenex.naptime.thirdparty.buglyapi;

import android.content.Context;

/**
 * Crash reporting. No crash-reporting service is reached here: the manager keeps the application
 * context and reports nothing.
 */
public class BuglyManager {
    private static BuglyManager mInstance;
    private Context mContext;

    public static synchronized BuglyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BuglyManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private BuglyManager(Context context) {
        mContext = context;
    }
}
