/*
 * A single compile-time debug switch, fixed to false.
 */
package cn.allenex.naptime;

public class Mode {
    public static final boolean DEBUG = false;
}
