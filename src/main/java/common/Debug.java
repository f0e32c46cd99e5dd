package common;

import android.util.Log;

/** Debug log of the ad views; off unless LOG is on. */
public final class Debug {
    public static final boolean LOG = false;

    private Debug() {
    }

    public static void log(String tag, String msg) {
        if (LOG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void printStackTrace(Exception e) {
        if (LOG && e != null) {
            Log.w("Debug", e);
        }
    }
}
