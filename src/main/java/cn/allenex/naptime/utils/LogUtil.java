package cn.allenex.naptime.utils;

import android.util.Log;

/**
 * Logs with the caller's file and line: LogUtil.pi(LogUtil.logMessage(LogUtil.getFileName(),
 * LogUtil.getLineNumber(), msg)).
 */
public class LogUtil {
    private static final String TAG = "naptime";

    public static void pi(String msg) {
        Log.i(TAG, msg);
    }

    public static String logMessage(String file, int line, String msg) {
        return "(" + file + ":" + line + ") " + msg;
    }

    public static String getFileName() {
        return getCaller().getFileName();
    }

    public static int getLineNumber() {
        return getCaller().getLineNumber();
    }

    /**
     * The frame of the method that called getFileName or getLineNumber.
     */
    private static StackTraceElement getCaller() {
        return new Throwable().getStackTrace()[2];
    }
}
