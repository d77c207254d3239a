package cn.allenex.naptime.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are open, in the order they were added, so a screen can close all the
 * others at once.
 */
public class ActivityManager {
    private static ActivityManager mInstance;
    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityManager();
        }
        return mInstance;
    }

    private ActivityManager() {
    }

    public synchronized void add(Activity activity) {
        if (!mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    public synchronized void remove(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every added activity that is not of the given class; those of it stay open.
     */
    public synchronized void finishActivitysExcept(Class<?> cls) {
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (activity.getClass() != cls) {
                mActivities.remove(activity);
                activity.finish();
            }
        }
    }
}
