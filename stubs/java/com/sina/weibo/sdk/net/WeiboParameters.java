/*
 * Stand-in for the Weibo SDK's WeiboParameters: the parameters of an API request.
 */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public WeiboParameters(String appKey) {
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, long value) {
        mParams.put(key, String.valueOf(value));
    }

    public String get(String key) {
        return mParams.get(key);
    }
}
