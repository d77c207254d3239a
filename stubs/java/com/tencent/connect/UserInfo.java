/*
 * Stand-in for the Tencent (QQ) open SDK's UserInfo: the profile of the signed-in account,
 * answered here instead of by QQ's server, on the main thread as the SDK does.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mToken.isSessionValid() || mToken.getOpenId() == null) {
                    listener.onError(new UiError(100030, "not signed in", null));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject()
                            .put("ret", 0)
                            .put("msg", "")
                            .put("nickname", "QQ user")
                            .put("gender", "男")
                            .put("figureurl", ""));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
