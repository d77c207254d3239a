package cn.allenex.naptime.thirdparty.mipush;

/**
 * Push messages. The user account is set and unset through MiPushClient by SettingManager; no push
 * service is registered here.
 */
public class MiPushManager {
    private static MiPushManager mInstance;

    public static synchronized MiPushManager getInstance() {
        if (mInstance == null) {
            mInstance = new MiPushManager();
        }
        return mInstance;
    }

    private MiPushManager() {
    }
}
