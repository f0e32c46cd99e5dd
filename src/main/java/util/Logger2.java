package util;

import android.util.Log;

/**
 * The log of the ad and download code: lines with a tag at each level; debug and verbose lines
 * only while DEBUG is on.
 */
public final class Logger2 {

    public static final boolean DEBUG = false;
    public static final boolean isDebug = DEBUG;
    public static final boolean enabled = DEBUG;
    public static final boolean isEnabled = DEBUG;
    private static final String TAG = "Logger2";

    private Logger2() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void verbose(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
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

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    /** Logs the message with the milliseconds since startTime (a currentTimeMillis value). */
    public static void logElapsed(String tag, String msg, long startTime) {
        d(tag, msg + " cost " + (System.currentTimeMillis() - startTime) + " ms");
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

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void exception(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static void logException(Throwable t) {
        exception(t);
    }

    public static void printStackTrace(Throwable t) {
        exception(t);
    }
}
