package app.player.util;

import android.util.Log;

/**
 * Log of the media (video editor, player) classes.
 */
public class MediaLog {
    private static final String PREFIX = "MTMedia-";

    public static void logDebug(String tag, String msg) {
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }
}
