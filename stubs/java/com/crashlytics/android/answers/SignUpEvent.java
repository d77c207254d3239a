/*
 * Stand-in for Crashlytics Answers' SignUpEvent (analytics kit of Fabric).
 */
package com.crashlytics.android.answers;

/**
 * Holds only a method and a success flag; the library's event also takes custom attributes.
 */
public class SignUpEvent {
    private String mMethod;
    private boolean mSuccess;

    public SignUpEvent putMethod(String method) {
        mMethod = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "method=" + mMethod + " success=" + mSuccess;
    }
}
