package logger;

import android.util.Log;

/**
 * The log of the ad analytics: debug lines only while DEBUG is on, throwables always.
 */
public final class Logger2 {

    public static final boolean DEBUG = false;

    private Logger2() {
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void printThrowable(String tag, Throwable t) {
        Log.e(tag, "exception", t);
    }
}
