package cn.allenex.naptime.wbapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo's users API for a signed-in account. Answers come on the main thread.
 */
public class UsersAPI {
    private static final String URL_USERS_SHOW = "https://api.weibo.com/2/users/show.json";

    private Context mContext;
    private String mAppKey;
    private Oauth2AccessToken mAccessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    /**
     * The profile of the user uid as JSON (id, screen_name, gender, profile_image_url).
     */
    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("access_token", mAccessToken.getToken());
        params.put("uid", uid);
        new AsyncWeiboRunner(mContext).requestAsync(URL_USERS_SHOW, params, "GET", listener);
    }
}
