package logging;

import android.util.Log;

/**
 * Logs the app's info messages and caught exceptions.
 */
public class AppLogger {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        Log.w("AppLogger", e);
    }
}
