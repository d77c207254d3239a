package cn.allenex.naptime.http;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for requests nobody is shown the outcome of. Both methods only log, on the OkHttp
 * thread. onResponse neither reads nor closes the body, so an override may call super first and
 * still read it.
 */
public class DefCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(e, "request failed: " + call.request().url());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Logger.d("response " + response.code() + ": " + call.request().url());
    }
}
