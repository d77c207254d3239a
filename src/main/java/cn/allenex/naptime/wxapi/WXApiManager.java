package cn.allenex.naptime.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Lazily created singleton holding the WeChat API. WeChat answers a sign-in by starting
 * WXEntryActivity.
 */
public class WXApiManager {
    private static WXApiManager mInstance;
    private IWXAPI mApi;

    /**
     * The first caller's context builds the instance, and later context arguments are ignored.
     */
    public static synchronized WXApiManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WXApiManager(context);
        }
        return mInstance;
    }

    private WXApiManager(Context context) {
        // The application context keeps the singleton from holding an Activity.
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WXConstants.getAppId(), true);
        mApi.registerApp(WXConstants.getAppId());
    }

    public IWXAPI getApi() {
        return mApi;
    }

    public void signIn() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = WXConstants.SCOPE;
        mApi.sendReq(req);
    }
}
