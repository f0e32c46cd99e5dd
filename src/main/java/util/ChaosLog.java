package util;

import android.util.Log;

import java.util.Map;

/**
 * The log of the video source dispatcher and its cache: lines at each level while logging is on,
 * and the dispatch and playback events it reports.
 */
public final class ChaosLog {

    private static final String TAG = "ChaosLog";
    private static volatile boolean enabled = false;

    private ChaosLog() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isLogEnabled() {
        return enabled;
    }

    public static void d(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        w(msg);
    }

    public static void warnThrowable(String msg, Throwable t) {
        Log.w(TAG, String.valueOf(msg), t);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        e(msg, t);
    }

    public static void errorThrowable(String msg, Throwable t) {
        e(msg, t);
    }

    public static void logException(String msg, Throwable t) {
        e(msg, t);
    }

    public static void logMap(String name, Map<String, String> map) {
        d(name + ": " + map);
    }

    /** A dispatch of a new source: its result (0 failed, 1 kept, 2 switched), error code and index. */
    public static void onDispatch(int result, int errorCode, int index) {
        info("dispatch result=" + result + " errorCode=" + errorCode + " index=" + index);
    }

    /** A playback event of the type with its value and extra text. */
    public static void reportEvent(int type, int value, String extra) {
        info("event type=" + type + " value=" + value + (extra == null ? "" : " " + extra));
    }
}
