package cn.allenex.naptime.http;

import android.app.Activity;
import android.widget.Toast;

import cn.allenex.naptime.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback of a request made from a screen: a failed request, or a refused one (non-2xx, whose
 * HttpMessage text is shown), is toasted on the UI thread. A 2xx body is never read here, so an
 * override reads it first and then calls super.
 */
public class BaseCallback implements Callback {
    private Activity mActivity;
    private boolean mShowError;

    public BaseCallback(Activity activity) {
        this(activity, true);
    }

    /**
     * showError false keeps both toasts quiet; the outcome is only logged.
     */
    public BaseCallback(Activity activity, boolean showError) {
        mActivity = activity;
        mShowError = showError;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(e, "request failed: " + call.request().url());
        showToast(mActivity.getString(R.string.toast_network_not_used));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            HttpMessage httpMessage = null;
            try {
                httpMessage = new Gson().fromJson(response.body().string(), HttpMessage.class);
            } catch (JsonSyntaxException e) {
                // Not the server's message form (e.g. a proxy's page); nothing to show.
            }
            Logger.d("response " + response.code() + ": " + httpMessage);
            if (httpMessage != null && httpMessage.getMessage() != null) {
                showToast(httpMessage.getMessage());
            }
        }
    }

    private void showToast(final String message) {
        if (!mShowError) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
