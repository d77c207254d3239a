/*
 * Key strings that one activity uses to put Intent extras and another uses to read them back.
 */
package cn.allenex.naptime.Constants;

// 各 Intent 传参键值定义

public class ExtraKey {
    public static final String DATA_SOURCE = "dataSource";
    public static final String EXTRA_URL = "url";
    public static final String WEB_TITLE = "webTitle";
    public static final String NEED_FEEDBACK = "needFeedback";
    public static final String NEED_RESET = "needReset";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String CODE_BIND = "codeBind";
    public static final String RECORD_ID ="recordId";
    public static final String USER_INFO = "userInfo";
    public static final String RELAX_VALID = "relaxValid";
    /**
     * AccountActivity also uses this key to send an email address to the verification screen.
     */
    public static final String BIND_PHONE = "bindPhone";
}
