/*
 * Lazily creates one process-wide wrapper around a Tencent SDK instance, built from the
 * application context and the decoded app id. signIn starts a QQ login only when the SDK reports
 * no valid session. It keeps the new QQAuthListener in mAuthListener, where getAuthListener
 * returns it. share sends a local image file to QQ and shows a toast only when the SDK reports an
 * error.
 */
package cn.allenex.naptime.qqapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.orhanobut.logger.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQApiManager {
    private static QQApiManager mInstance;
    private Tencent mTencent;
    private IUiListener mAuthListener;


    /**
     * Double-checked lazy creation; the Context is used only on the first call, and later calls
     * ignore it.
     */
    public static QQApiManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (QQApiManager.class) {
                if (mInstance == null) {
                    mInstance = new QQApiManager(context);
                }
            }
        }
        return mInstance;
    }

    private QQApiManager(Context context) {
        // Uses the application context, so the singleton does not hold on to the caller's
        // Activity.
        context = context.getApplicationContext();
        mTencent = Tencent.createInstance(QQConstants.getAppId(), context);
    }

    public IUiListener getAuthListener() {
        // Null until signIn has started a login.
        return mAuthListener;
    }

    public synchronized void signIn(Activity activity) {
        if (!mTencent.isSessionValid()) {
            // Each login gets a fresh listener, which replaces the previous one.
            mAuthListener = new QQAuthListener(activity, mTencent);
            mTencent.login(activity, QQConstants.SCOPE, mAuthListener);
        } else {
            // With a valid session no login is started; the SDK object is only logged.
            Logger.e(mTencent.toString());
        }
    }

    public synchronized void share(Activity activity, String path) {
        final Bundle params = new Bundle();
        params.putString("imageLocalUrl", path);
        params.putString("appName", activity.getString(R.string.app_name));
        // 5: image share type
        params.putInt("req_type", 5);
        // Completion and cancel are ignored; only an error gives feedback, through a toast passed
        // to VdsAgent.
        mTencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {
                VdsAgent.showToast(Toast.makeText(activity, activity.getString(R.string.share_failure), Toast.LENGTH_SHORT));
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
