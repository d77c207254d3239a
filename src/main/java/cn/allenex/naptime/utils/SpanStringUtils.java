/*
 * Builds a SpannableString in which every match of a pattern is wrapped in a clickable
 * SettingClickableSpan with the given color and listener.
 */
package cn.allenex.naptime.utils;

import android.text.Spannable;
import android.text.SpannableString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanStringUtils {


    public static SpannableString getSettingText(String totalString, String spanString,int color, SettingClickableSpan.OnSettingListener listener) {
        SpannableString spannableString = new SpannableString(totalString);
        // spanString is compiled as a regular expression, so characters such as '.' or '(' act as
        // regex syntax; quote them to match them as plain text.
        Pattern patternTopic = Pattern.compile(spanString);
        Matcher matcherTopic = patternTopic.matcher(spannableString);
        while (matcherTopic.find()) {
            String key = matcherTopic.group();
            int start = matcherTopic.start();
            SettingClickableSpan span = new SettingClickableSpan(color, listener);
            // Each match gets its own span instance, and all of them share one listener.
            spannableString.setSpan(span, start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }



}
