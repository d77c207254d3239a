/*
 * Sends the two WeChat OAuth HTTP calls through one shared OkHttpClient. getToken trades an
 * authorization code, plus the app id and secret, for an access token, and getUserInfo fetches the
 * profile for a token and openid. Both build GET URLs from the wechat_api string resource and
 * enqueue them, so results arrive later in the caller's Callback.
 */
package cn.allenex.naptime.wxapi;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WXHttpUtils {
    private OkHttpClient mOkHttpClient;

    /**
     * volatile so that a thread which sees a non-null instance outside the lock also sees it fully
     * built.
     */
    private static volatile WXHttpUtils mInstance;

    public static WXHttpUtils getInstance() {
        if (null == mInstance) {
            synchronized (WXHttpUtils.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (null ==mInstance) {
                    mInstance = new WXHttpUtils();
                }
            }
        }
        return mInstance;
    }

    private WXHttpUtils() {
        mOkHttpClient = new OkHttpClient();
    }

    public synchronized void getToken(String code, Callback callback) {
        Request request = new Request.Builder()
                .url(Application.getInstance().getString(R.string.wechat_api) + "sns/oauth2/access_token?appid=" +
                        WXConstants.getAppId() + "&secret="
                        + WXConstants.getSecret() +
                        "&code=" + code + "&grant_type=authorization_code")
                .get()
                .build();

        mOkHttpClient.newCall(request).enqueue(callback);
    }

    public synchronized void getUserInfo(String token, String openId, Callback callback) {
        Request request = new Request.Builder()
                .url(Application.getInstance().getString(R.string.wechat_api) + "sns/userinfo?access_token="
                        + token + "&openid=" + openId)
                .get()
                .build();

        mOkHttpClient.newCall(request).enqueue(callback);
    }
}
