/*
 * Filters logcat output by one process-wide level: setConsoleLevel sets it and d, i, w and e each
 * check it first, so a filtered-out message is never formatted.
 */
package com.renvozo.library.analytics.sdk.logging;

import android.util.Log;

import com.renvozo.library.analytics.LogLevel;

/** The analytics SDK's log, written to logcat at or above the console level. */
public final class TeemoLog {
    /**
     * Starts OFF; volatile so that a level set on one thread is seen by the threads that log.
     */
    private static volatile LogLevel consoleLevel = LogLevel.OFF;

    private TeemoLog() {
    }

    public static void setConsoleLevel(LogLevel level) {
        consoleLevel = level == null ? LogLevel.OFF : level;
    }

    private static String format(String msg, Object... args) {
        // With no args the message passes through as it is, so a '%' in it is not parsed and a
        // null message logs as "null".
        return args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }

    private static boolean enabled(LogLevel level) {
        // Compares enum ordinals, so the declaration order of LogLevel decides which messages
        // pass; OFF passes nothing.
        return consoleLevel != LogLevel.OFF && level.ordinal() >= consoleLevel.ordinal();
    }

    public static void d(String tag, String msg, Object... args) {
        if (enabled(LogLevel.DEBUG)) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (enabled(LogLevel.INFO)) {
            Log.i(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (enabled(LogLevel.WARN)) {
            Log.w(tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (enabled(LogLevel.ERROR)) {
            Log.e(tag, format(msg, args));
        }
    }
}
