/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken: the token of a signed-in account, read from the
 * sign-in answer (uid, access_token).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid;
    private String mToken;

    /**
     * Null when the answer holds no token.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null || TextUtils.isEmpty(values.getString("access_token"))) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mUid = values.getString("uid");
        token.mToken = values.getString("access_token");
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken);
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
