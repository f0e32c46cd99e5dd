package utils;

import android.util.Log;

/**
 * The log of the ad settings and page code: lines with a tag at each level; debug, verbose and
 * trace lines only while DEBUG is on.
 */
public final class Logger2 {

    public static final boolean DEBUG = false;
    private static final String TAG = "Logger2";

    private Logger2() {
    }

    public static void logVerbose(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void trace(String msg) {
        logVerbose(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static void printException(Throwable t) {
        e(t);
    }
}
