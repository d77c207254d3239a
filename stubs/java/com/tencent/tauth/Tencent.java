/*
 * Stand-in for the Tencent (QQ) open SDK's Tencent: sign-in and share with QQ. No QQ app or server
 * is reached; login opens the stand-in's AssistActivity, which answers as QQ does for a signed-in
 * account, and the answer comes back through the caller's onActivityResult and
 * onActivityResultData as with the real SDK.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;
import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static Tencent sInstance;

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (sInstance == null || !sInstance.mToken.getAppId().equals(appId)) {
            sInstance = new Tencent(appId);
        }
        return sInstance;
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    /**
     * The listener is the one the caller hands to onActivityResultData with the result.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(activity, AssistActivity.class)
                .putExtra("client_id", mToken.getAppId())
                .putExtra("scope", scope);
        activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(Constants.KEY_RESPONSE)));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
        return true;
    }

    /**
     * Answers as a completed share does.
     */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
