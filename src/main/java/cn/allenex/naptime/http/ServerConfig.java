package cn.allenex.naptime.http;

import android.text.TextUtils;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;
import cn.allenex.naptime.setting.SettingManager;

/**
 * The server's base address: the host stored in SettingManager (the endpoint of the signed-in
 * user's server) or, before there is one, the default of the chosen server name, a setting in
 * values/server.xml. HttpUtils reads it for every request; SettingManager.setHost calls resetHost.
 */
public class ServerConfig {
    private static ServerConfig mInstance;
    private String mHost;

    public static ServerConfig getInstance() {
        if (mInstance == null) {
            synchronized (ServerConfig.class) {
                if (mInstance == null) {
                    mInstance = new ServerConfig();
                }
            }
        }
        return mInstance;
    }

    private ServerConfig() {
        resetHost();
    }

    /**
     * Rereads the stored host. The address always ends with "/", so paths are appended to it.
     */
    public synchronized void resetHost() {
        String host = SettingManager.getInstance().getHost();
        if (TextUtils.isEmpty(host)) {
            host = Application.getInstance().getString(SettingManager.getInstance().getServerName().equals("cn") ?
                    R.string.server_default_cn : R.string.server_default);
        }
        mHost = host.endsWith("/") ? host : host + "/";
    }

    public synchronized String getHost() {
        return mHost;
    }
}
