/*
 * Shared fixed values: a password length limit, default profile numbers, integer gender codes, a
 * toast duration and two sets of web page addresses. One set is used when the server name is "cn",
 * and the "_EN" set is used for any other server.
 */
package cn.allenex.naptime.Constants;

public class Constants {

    public static final int PASSWORD_MIN_LEN = 6;

    /**
     * Weight has one default value, while height has one default for each of the first three
     * gender codes below.
     */
    public static final int WEIGHT_DEF = 60;
    public static final int HEIGHT_MALE_DEF = 170;
    public static final int HEIGHT_FEMALE_DEF = 160;
    public static final int HEIGHT_ALIEN_DEF = 165;
    /**
     * The codes run 0 to 3, and GENDER_IDEL (3) is the only code with no height default above.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_ALIEN = 2;
    public static final int GENDER_IDEL = 3;
    public static final int BIRTH_YEAR_DEF = 1988;
    public static final int BIRTH_MONTH_DEF = 6;

    public static final int TOAST_DUARTION_DEF = 1000;

    /**
     * AboutActivity picks these unsuffixed addresses when SettingManager's server name equals
     * "cn".
     */
    public static final String PRIVACY_POLICY = "https://www.allenex.cn/privacy";
    public static final String TERMS_OF_USE = "https://www.allenex.cn/term-of-use";
    public static final String ABOUT_ENTER = "https://www.allenex.cn/contact-us";
    public static final String ABOUT_NAPTIME = "https://www.allenex.cn/product/naptime-light";
    public static final String ABOUT_OTG = "https://naptime-static.oss-cn-hangzhou.aliyuncs.com/web/otg/index_cn.html";
    public static final String ME_HELP = "https://help.allenex.cn/";
    public static final String ME_HELP_HOW_TO_USE = "https://help.allenex.cn/knowledgebase/how-to-use-naptime-light/";
    public static final String ME_HELP_MUSIC = "https://help.allenex.cn/knowledgebase/how-to-download-and-collect-music/";
    public static final String ME_MARKET = "https://shop163460384.taobao.com/";
    public static final String FEEDBACK_URL = "https://www.sojump.hk/jq/15925290.aspx";


    /**
     * Each "_EN" constant is the counterpart of the unsuffixed constant of the same name;
     * FEEDBACK_URL is the only address with no "_EN" counterpart.
     */
    public static final String PRIVACY_POLICY_EN = "https://www.bestnaptime.com/privacy";
    public static final String TERMS_OF_USE_EN = "https://www.bestnaptime.com/term-of-use";
    public static final String ABOUT_ENTER_EN = "https://www.bestnaptime.com/about";
    public static final String ABOUT_NAPTIME_EN = "https://www.bestnaptime.com/product/naptime";
    public static final String ABOUT_OTG_EN = "https://naptime-static.oss-cn-hangzhou.aliyuncs.com/web/otg/index_en.html";
    public static final String ME_HELP_EN = "https://help.bestnaptime.com";
    public static final String ME_HELP_HOW_TO_USE_EN = "https://help.bestnaptime.com/knowledgebase/how-to-use-naptime/";
    public static final String ME_HELP_MUSIC_EN = "https://help.bestnaptime.com/knowledgebase/how-to-save-your-favorite-songs/";
    public static final String ME_MARKET_EN = "https://igg.me/at/bestnaptime";

}
