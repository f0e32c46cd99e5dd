/*
 * Wraps android.util.Log behind one switch that starts off, and prefixes every tag with MTCamera-.
 * The short and alternate names (d, log, logMessage, w, e, errorWithCause, logThrowable,
 * printStackTrace) all delegate to debug, info, warn or error. Those are the only methods that
 * check the switch and write.
 */
package com.renvozo.library.camera.util;

import android.util.Log;

/**
 * Log of the camera library. Lines are written only while logging is enabled; callers check
 * isEnabled first to skip building the message.
 */
public class CameraLog {
    private static final String PREFIX = "MTCamera-";
    /**
     * volatile, so a call to setEnabled on one thread is seen by loggers on other threads without
     * locking.
     */
    private static volatile boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text null, rather than passing null to
            // Log.
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) {
            Log.e(PREFIX + tag, String.valueOf(msg), t);
        }
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, Throwable t) {
        // With a null throwable the message is null, which error writes as the text null, and the
        // throwable passed on is null too.
        error(tag, t == null ? null : t.getMessage(), t);
    }

    public static void logThrowable(String tag, Throwable t) {
        logException(tag, t);
    }

    public static void printStackTrace(String tag, Throwable t) {
        logException(tag, t);
    }
}
