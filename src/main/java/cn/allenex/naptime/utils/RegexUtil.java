package cn.allenex.naptime.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user types: accounts, and the characters names and passwords may not hold.
 */
public class RegexUtil {
    /**
     * A name holds letters (any script), digits, spaces, '_', '-' and '.'; anything else matches.
     */
    public static final Pattern SPECIAL_FORNAME_PATTERN = Pattern.compile("[^\\p{L}\\p{N} _.\\-]");
    /**
     * A password holds printable ASCII without spaces; anything else matches.
     */
    public static final Pattern SPECIAL_FORPWD_PATTERN = Pattern.compile("[^\\x21-\\x7E]");

    /**
     * Mainland mobile number: 11 digits starting with 13 to 19.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.%+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isPhone(String str) {
        return str != null && PHONE_PATTERN.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL_PATTERN.matcher(str).matches();
    }

    /**
     * True when str holds at least one character the pattern matches.
     */
    public static boolean isSpecialString(String str, Pattern pattern) {
        return pattern.matcher(str).find();
    }

    /**
     * str without the characters the pattern matches.
     */
    public static String formatString(String str, Pattern pattern) {
        return pattern.matcher(str).replaceAll("");
    }
}
