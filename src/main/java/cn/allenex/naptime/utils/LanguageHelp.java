package cn.allenex.naptime.utils;

import android.os.Build;

import cn.allenex.naptime.Application;

import java.util.Locale;

/**
 * Maps the stored language index to a locale: 0 Chinese, 1 English, any other index (-1 when
 * never set) the system's.
 */
public class LanguageHelp {

    public static Locale getLocaleByIndex(int index) {
        switch (index) {
            case 0:
                return Locale.SIMPLIFIED_CHINESE;
            case 1:
                return Locale.ENGLISH;
            default:
                return Locale.getDefault();
        }
    }

    /**
     * "cn" when the app's resources use Chinese, else "en". LanguageActivity changes the app's
     * configuration, so this follows the language chosen there.
     */
    @SuppressWarnings("deprecation")
    public static String getCurDefaultLang() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Application.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = Application.getInstance().getResources().getConfiguration().locale;
        }
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "cn" : "en";
    }
}
