package utils;

import android.util.Log;

/**
 * The log of the ad config parser: debug lines only while DEBUG is on.
 */
public final class Lg {

    public static final boolean DEBUG = false;

    private Lg() {
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
