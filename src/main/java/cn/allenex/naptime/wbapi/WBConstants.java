package cn.allenex.naptime.wbapi;

public class WBConstants {
    /**
     * The key Weibo gives the app when it is registered there; none is set in this tree.
     */
    private static final String APP_KEY = "";
    /**
     * Weibo's default page an app without a page of its own registers as its callback.
     */
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * No extra permission: the public profile (users/show) needs none.
     */
    public static final String SCOPE = "";

    public static String getAppKey() {
        return APP_KEY;
    }
}
