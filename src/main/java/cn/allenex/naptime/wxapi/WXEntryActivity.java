package cn.allenex.naptime.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * WeChat starts this screen with its answer to a sign-in; WeChat finds it by this name in the
 * package's wxapi folder. An accepted sign-in's code is traded for a token (WXHttpUtils.getToken),
 * then the token for the profile (getUserInfo), which is only logged. The screen shows nothing and
 * closes at once; the requests go on in OkHttp's threads.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXApiManager.getInstance(this).getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getToken(((SendAuth.Resp) resp).code);
        } else {
            Logger.e("WeChat sign-in not done: " + resp.errCode);
        }
    }

    private void getToken(String code) {
        final WXHttpUtils httpUtils = WXHttpUtils.getInstance();
        httpUtils.getToken(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(e, "WeChat token");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The token answer holds access_token and openid, which WXUser maps too. A refused
                // code is answered with an errcode and no token.
                final WXUser token = new Gson().fromJson(response.body().string(), WXUser.class);
                if (token == null || token.getToken() == null) {
                    Logger.e("WeChat token refused");
                    return;
                }
                httpUtils.getUserInfo(token.getToken(), token.getOpenid(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(e, "WeChat profile");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        WXUser user = new Gson().fromJson(response.body().string(), WXUser.class);
                        user.setToken(token.getToken());
                        Logger.d(user);
                    }
                });
            }
        });
    }
}
