/*
 * Stand-in for Crashlytics Answers' LoginEvent (analytics kit of Fabric).
 */
package com.crashlytics.android.answers;

/**
 * Holds only a method and a success flag; the library's event also takes custom attributes.
 */
public class LoginEvent {
    private String mMethod;
    private boolean mSuccess;

    public LoginEvent putMethod(String method) {
        mMethod = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "method=" + mMethod + " success=" + mSuccess;
    }
}
