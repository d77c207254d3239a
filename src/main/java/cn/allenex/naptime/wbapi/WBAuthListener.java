/*
 * Handles the result of a Weibo OAuth login. On success it reads the access token from the
 * returned Bundle and, when the session is valid, asks UsersAPI for the profile of the token's
 * uid. The JSON reply reaches mListener, which parses it into a WBUser with Gson and logs it.
 * Errors and cancellation are ignored.
 */
package cn.allenex.naptime.wbapi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class WBAuthListener implements WeiboAuthListener {

    private Context mContext;

    /**
     * Receives the user-profile reply. An empty reply, or one that Gson turns into null, is
     * dropped, and request errors are ignored.
     */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String s) {
            if (!TextUtils.isEmpty(s)) {
                // 将JSON串解析成WBUser对象
                WBUser user = new Gson().fromJson(s ,WBUser.class);
                if (null != user) {
                    Logger.d(user);
                }

            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

    };

    public WBAuthListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onComplete(Bundle values) {
        // 从此处获取授权成功后的微博Token信息
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
        if (accessToken!=null && accessToken.isSessionValid()) {
            UsersAPI usersAPI = new UsersAPI(mContext, WBConstants.getAppKey(), accessToken);
            usersAPI.show(Long.parseLong(accessToken.getUid()), mListener);
        }

    }

    @Override
    public void onWeiboException(WeiboException e) {

    }

    @Override
    public void onCancel() {

    }

}
