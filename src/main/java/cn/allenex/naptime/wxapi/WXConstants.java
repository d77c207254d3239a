package cn.allenex.naptime.wxapi;

public class WXConstants {
    /**
     * The id and secret WeChat gives the app when it is registered there; none is set in this
     * tree.
     */
    private static final String APP_ID = "";
    private static final String SECRET = "";
    /**
     * Asks for the profile (sns/userinfo) besides the openid.
     */
    public static final String SCOPE = "snsapi_userinfo";

    public static String getAppId() {
        return APP_ID;
    }

    public static String getSecret() {
        return SECRET;
    }
}
