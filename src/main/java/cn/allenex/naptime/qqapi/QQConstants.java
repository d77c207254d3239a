/*
 * Holds the QQ SDK settings; the app id is kept encoded, and Key decodes it on each getAppId call.
 */
package cn.allenex.naptime.qqapi;

import cn.allenex.naptime.utils.Key;

public class QQConstants {
    public static final String APP_KEY = "";
    private static final String APP_ID = "125F5DED45EE7EC235630BD99B5A52A245FD86C46808961B8E77";
    public static final String SCOPE = "get_simple_userinfo";

    public static String getAppId() {
        return Key.decode(APP_ID);
    }
}
