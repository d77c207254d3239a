/*
 * Stand-in for the Weibo SDK's AsyncWeiboRunner: sends an API request to Weibo's server. The
 * server can't be reached here: the one request the app makes, users/show, is answered with the
 * profile of the account signed in to the stand-in (WeiboSdkBrowser), on the main thread as the
 * SDK does.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {

    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(final String url, final WeiboParameters params, String httpMethod,
                             final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!url.endsWith("/users/show.json")) {
                    listener.onWeiboException(new WeiboException("not answered by the stand-in: " + url));
                } else if (TextUtils.isEmpty(params.get("access_token")) || TextUtils.isEmpty(params.get("uid"))) {
                    listener.onWeiboException(new WeiboException("auth failed"));
                } else {
                    try {
                        listener.onComplete(new JSONObject()
                                .put("id", Long.parseLong(params.get("uid")))
                                .put("idstr", params.get("uid"))
                                .put("screen_name", "Weibo user")
                                .put("gender", "n")
                                .put("profile_image_url", "")
                                .toString());
                    } catch (JSONException e) {
                        listener.onWeiboException(new WeiboException(e.getMessage()));
                    }
                }
            }
        });
    }
}
