/*
 * Routes messages to android.util.Log at the level given by priority, using the Log priority
 * values 2 to 6, verbose to error. Any other priority, and every call while enabled is false,
 * writes nothing. logError uses error level with a fixed tag.
 */
package app.util2;

import android.util.Log;

public class Logger2 {

    private static boolean enabled;

    public Logger2() {
    }

    public static final void logError(final String message) {
        log("MP_SDK_LOG", 6, message);
    }

    public static final void log(final String tag, final int priority, final String message) {
        if (enabled == false) {
            return;
        }

        switch(priority) {
            case 2:
                Log.v(tag, message);
                break;
            case 3:
                Log.d(tag, message);
                break;
            case 4:
                Log.i(tag, message);
                break;
            case 5:
                Log.w(tag, message);
                break;
            case 6:
                Log.e(tag, message);
                break;
        }
    }
}
