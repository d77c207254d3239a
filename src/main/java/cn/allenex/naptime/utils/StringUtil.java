package cn.allenex.naptime.utils;

public class StringUtil {

    /**
     * String.substring, except that a negative start gives "0": a bit beyond the highest one set
     * (Record's flag read through Integer.toBinaryString) reads as 0.
     */
    public static String substring(String str, int start, int end) {
        if (start < 0) {
            return "0";
        }
        return str.substring(start, end);
    }
}
