/*
 * Wraps android.util.Log so that every call, stack traces included, prints only while the debug
 * flag is on.
 */
package com.renvozo.immersive.ad.util;

import android.util.Log;

/** Log of the immersive ad page; off unless DEBUG is on. */
public final class AdLogger {
    public static final boolean DEBUG = false;
    /**
     * Unlike the constant, this flag can be switched on at run time.
     */
    public static boolean debug = DEBUG;

    private AdLogger() {
    }

    public static void log(String tag, String msg) {
        if (debug) {
            // String.valueOf prints a null message as "null" instead of passing null to Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (debug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /** Logs the message with the time passed since startTime (ms). */
    public static void logWithTime(String tag, String msg, long startTime) {
        if (debug) {
            // For startTime 1000 and a current time of 1250, the line ends with "cost=250ms".
            Log.d(tag, msg + " cost=" + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    public static void printStackTrace(Exception e) {
        if (debug && e != null) {
            // Log.w with the exception prints its stack trace under the fixed tag.
            Log.w("AdLogger", e);
        }
    }
}
