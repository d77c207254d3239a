/*
 * Stand-in for Crashlytics Answers (analytics kit of Fabric): the events are logged locally, not
 * sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";
    private static Answers sInstance;

    public Answers() {
        sInstance = this;
    }

    public static Answers getInstance() {
        if (sInstance == null) {
            sInstance = new Answers();
        }
        return sInstance;
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "login " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, "sign up " + event);
    }
}
