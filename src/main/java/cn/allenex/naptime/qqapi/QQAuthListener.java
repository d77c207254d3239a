/*
 * Handles a successful QQ login. It parses the response JSON into a QQUser, then stores the open
 * id, access token and expiry on the shared Tencent object. It then requests the user's profile
 * and logs it. Cancel and errors fall back to DefUiListener.
 */
package cn.allenex.naptime.qqapi;

import android.content.Context;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;

public class QQAuthListener extends DefUiListener {
    private Context mContext;
    private Tencent mTencent;

    public QQAuthListener(Context context, Tencent tencent) {
        mTencent = tencent;
        mContext = context;
    }

    @Override
    public void onComplete(Object o) {
        // o.toString() must be JSON carrying the openid, access_token and expires_in keys.
        QQUser qqUser = new Gson().fromJson(o.toString(), QQUser.class);
        mTencent.setOpenId(qqUser.getOpenId());
        mTencent.setAccessToken(qqUser.getToken(), qqUser.getExpires());
        UserInfo userInfo = new UserInfo(mContext, mTencent.getQQToken());
        userInfo.getUserInfo(new DefUiListener() {
            @Override
            public void onComplete(Object o) {
                Logger.d(o);
            }
        });
    }
}
