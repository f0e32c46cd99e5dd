package utils;

import android.util.Log;

/**
 * The log of the ad SDK: verbose, debug and info lines only while DEBUG is on.
 */
public final class MtbLog {

    public static final boolean DEBUG = false;

    private MtbLog() {
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
