package cn.allenex.naptime.wbapi;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * Singleton starting the Weibo sign-in. The answer arrives in the Activity's onActivityResult,
 * which must hand it to getSsoHandler().authorizeCallBack.
 */
public class WBApiMananger {
    private static WBApiMananger mInstance;
    private SsoHandler mSsoHandler;

    public static synchronized WBApiMananger getInstance() {
        if (mInstance == null) {
            mInstance = new WBApiMananger();
        }
        return mInstance;
    }

    private WBApiMananger() {
    }

    /**
     * The handler of the latest sign-in, bound to its Activity; null before the first signIn.
     */
    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    public synchronized void signIn(Activity activity) {
        AuthInfo authInfo = new AuthInfo(activity, WBConstants.getAppKey(), WBConstants.REDIRECT_URL,
                WBConstants.SCOPE);
        mSsoHandler = new SsoHandler(activity, authInfo);
        mSsoHandler.authorize(new WBAuthListener(activity));
    }
}
