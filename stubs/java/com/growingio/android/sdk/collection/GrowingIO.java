/*
 * Stand-in for GrowingIO (analytics SDK): starts with the app and keeps the custom user variables
 * it is given; nothing is sent.
 */
package com.growingio.android.sdk.collection;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Starting stores only the configuration and ignores the application, which the library's start
 * uses to track the app.
 */
public class GrowingIO {
    private static final GrowingIO sInstance = new GrowingIO();

    private final Map<String, String> mVariables = new HashMap<>();
    private Configuration mConfiguration;

    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        sInstance.mConfiguration = configuration;
        return sInstance;
    }

    public static GrowingIO getInstance() {
        return sInstance;
    }

    public GrowingIO setCS1(String key, String value) {
        return set(key, value);
    }

    public GrowingIO setCS2(String key, String value) {
        return set(key, value);
    }

    public GrowingIO setCS3(String key, String value) {
        return set(key, value);
    }

    public GrowingIO setCS4(String key, String value) {
        return set(key, value);
    }

    private synchronized GrowingIO set(String key, String value) {
        mVariables.put(key, value);
        return this;
    }
}
