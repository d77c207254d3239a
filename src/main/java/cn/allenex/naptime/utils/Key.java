package cn.allenex.naptime.utils;

/**
 * Hands on the values the code keeps hidden. There is no decoder here: the value is passed on
 * unchanged, and the services that take it accept any string.
 */
public class Key {
    public static String decode(String value) {
        return value;
    }
}
