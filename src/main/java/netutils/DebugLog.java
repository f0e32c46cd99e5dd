package netutils;

import android.util.Log;

/** The DNS module's debug log: lines are written while enabled is set. */
public final class DebugLog {
    private static final String TAG = "FastDns";
    public static volatile boolean enabled = false;

    private DebugLog() {
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
