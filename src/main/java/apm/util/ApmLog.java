/*
 * Routes debug and error messages to the Android log under the tag "ALog", but only while the
 * static flag is set. The flag starts false, so nothing is logged until setEnabled(true) is
 * called. Callers check isEnabled() first so they can skip building messages.
 */
package apm.util;

import android.util.Log;

/**
 * @description Apm log util
 */
public class ApmLog {

    /**
     * Shared by every logging call. Not volatile, and false by default.
     */
    private static boolean enabled;

    public static void debug(String msg) {
        if (enabled) {
            Log.d("ALog", msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e("ALog", msg);
        }
    }

    public static void error(String msg, Throwable t) {
        if (enabled) {
            Log.e("ALog", msg, t);
        }
    }

    /**
     * 打印异常信息
     *
     * @param e
     */
    public static void logThrowable(Throwable e) {
        if (enabled) {
            // Passes a null message, so only the throwable and its stack trace are logged.
            Log.e("ALog", null, e);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Deprecated
    public static void setEnabled(boolean enabled) {
        ApmLog.enabled = enabled;
    }
}
