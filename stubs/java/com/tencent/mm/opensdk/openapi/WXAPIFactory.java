/*
 * Stand-in for the WeChat open SDK's WXAPIFactory. No WeChat app is reached: a sign-in request is
 * answered at once as WeChat does for a signed-in account that agrees, by starting the app's
 * <package>.wxapi.WXEntryActivity with a SendAuth answer carrying a code.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Builds a link that never reaches WeChat: a sign-in request starts the app's WXEntryActivity with
 * a made-up code, which handleIntent reads back.
 */
public class WXAPIFactory {

    /**
     * appId and checkSignature are ignored here.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context);
    }

    private static class StandInApi implements IWXAPI {
        private final Context mContext;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = UUID.randomUUID().toString().replace("-", "");
            Bundle answer = new Bundle();
            resp.toBundle(answer);
            String packageName = mContext.getPackageName();
            mContext.startActivity(new Intent()
                    .setClassName(packageName, packageName + ".wxapi.WXEntryActivity")
                    .putExtras(answer)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent.getExtras();
            if (extras == null || extras.getInt("_wxapi_command_type") != ConstantsAPI.COMMAND_SENDAUTH) {
                return false;
            }
            handler.onResp(new SendAuth.Resp(extras));
            return true;
        }
    }
}
