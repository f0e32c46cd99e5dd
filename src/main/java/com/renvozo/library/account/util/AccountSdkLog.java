/*
 * Filters messages by one process-wide level and writes those that pass to logcat. Every public
 * write method funnels into write() with a fixed level, and the many method names are aliases for
 * the same four message levels. setDebugLevel is the only way to change what gets through.
 */
package com.renvozo.library.account.util;

import android.util.Log;

/**
 * The account SDK's log: each message goes to logcat under the tag "AccountSdk" when the debug
 * level lets it through. The level is NONE until the host app sets another.
 */
public class AccountSdkLog {

    private static final String TAG = "AccountSdk";

    /**
     * The order matters because write compares ordinals: each level lets through itself and every
     * level listed before it, and NONE lets nothing through.
     */
    public enum DebugLevel {
        NONE, ERROR, WARN, INFO, DEBUG
    }

    private static DebugLevel debugLevel = DebugLevel.NONE;

    public static void setDebugLevel(DebugLevel level) {
        // Null is treated as NONE, so debugLevel is never null and write can't fail on it.
        debugLevel = level == null ? DebugLevel.NONE : level;
    }

    public static DebugLevel getDebugLevel() {
        return debugLevel;
    }

    /**
     * getLevel, c and e return the same field as getDebugLevel.
     */
    public static DebugLevel getLevel() {
        return debugLevel;
    }

    public static DebugLevel c() {
        return debugLevel;
    }

    public static DebugLevel e() {
        return debugLevel;
    }

    private static void write(DebugLevel level, String msg) {
        // With the level at WARN (ordinal 2), an ERROR (1) or WARN (2) message is written, while
        // INFO (3) and DEBUG (4) are dropped.
        if (debugLevel.ordinal() < level.ordinal()) {
            return;
        }
        // Turns a null message into the text "null", so logcat always gets a string.
        String text = String.valueOf(msg);
        switch (level) {
            case ERROR:
                Log.e(TAG, text);
                break;
            case WARN:
                Log.w(TAG, text);
                break;
            case INFO:
                Log.i(TAG, text);
                break;
            // Only DEBUG reaches the default branch, since every caller passes ERROR, WARN, INFO
            // or DEBUG.
            default:
                Log.d(TAG, text);
        }
    }

    public static void debug(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    /**
     * debug, a, d, log, print and logDebug all write at DEBUG. The groups below do the same for
     * INFO (i, info, logInfo), WARN (w, warn, f) and ERROR (b, error, logError).
     */
    public static void a(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    public static void d(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    public static void log(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    public static void print(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    public static void logDebug(String msg) {
        write(DebugLevel.DEBUG, msg);
    }

    public static void i(String msg) {
        write(DebugLevel.INFO, msg);
    }

    public static void info(String msg) {
        write(DebugLevel.INFO, msg);
    }

    public static void logInfo(String msg) {
        write(DebugLevel.INFO, msg);
    }

    public static void w(String msg) {
        write(DebugLevel.WARN, msg);
    }

    public static void warn(String msg) {
        write(DebugLevel.WARN, msg);
    }

    public static void f(String msg) {
        write(DebugLevel.WARN, msg);
    }

    public static void b(String msg) {
        write(DebugLevel.ERROR, msg);
    }

    public static void error(String msg) {
        write(DebugLevel.ERROR, msg);
    }

    public static void logError(String msg) {
        write(DebugLevel.ERROR, msg);
    }
}
