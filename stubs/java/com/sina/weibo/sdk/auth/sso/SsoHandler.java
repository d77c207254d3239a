/*
 * Stand-in for the Weibo SDK's SsoHandler: sign-in through the Weibo app. No Weibo app or server
 * is reached; authorize opens the stand-in's WeiboSdkBrowser, which answers as Weibo does for a
 * signed-in account, and the answer comes back through the caller's onActivityResult and
 * authorizeCallBack as with the real SDK.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.component.WeiboSdkBrowser;

public class SsoHandler {
    private static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mAuthListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mAuthListener = listener;
        Intent intent = new Intent(mActivity, WeiboSdkBrowser.class)
                .putExtra("appKey", mAuthInfo.getAppKey())
                .putExtra("redirectUri", mAuthInfo.getRedirectUrl())
                .putExtra("scope", mAuthInfo.getScope());
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mAuthListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            mAuthListener.onComplete(data.getExtras());
        } else {
            mAuthListener.onCancel();
        }
    }
}
