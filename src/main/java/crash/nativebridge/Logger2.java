package crash.nativebridge;

import android.util.Log;

/**
 * The crash reporter's log: messages at a level go to logcat under its tag when that level is
 * loggable there.
 */
public class Logger2 {
    private static final Logger2 DEFAULT = new Logger2("FirebaseCrashlytics");

    private final String tag;

    public Logger2(String tag) {
        this.tag = tag;
    }

    public static Logger2 getLogger() {
        return DEFAULT;
    }

    public void verbose(String msg) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public void debug(String msg) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public void info(String msg) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public void warn(String msg) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg);
        }
    }
}
