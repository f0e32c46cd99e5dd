package utils;

import android.util.Log;

/**
 * The log of the ad builders and sessions: lines with a tag at each level; debug lines only
 * while DEBUG is on.
 */
public final class LogUtils {

    public static final boolean DEBUG = false;
    public static final boolean isEnabled = DEBUG;
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logThrowable(String tag, Throwable t) {
        Log.e(tag, "exception", t);
    }

    public static void printStackTrace(String tag, Throwable t) {
        logThrowable(tag, t);
    }

    public static void printStackTrace(Throwable t) {
        logThrowable(TAG, t);
    }
}
