package app.auth.util;

import android.util.Log;

/**
 * The share SDK's log: debug and error lines under the caller's tag.
 */
public class SdkLog {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
