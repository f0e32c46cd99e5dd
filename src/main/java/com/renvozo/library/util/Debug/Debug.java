/*
 * Static logging front over android.util.Log at debug, info, warning and error levels. Each call
 * is checked against the static level field, a null message is logged as "noMsg", and the
 * throwable overload of Log is used only when a throwable is given.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;

public class Debug {
    /**
     * Every level check below uses this value; with the VERBOSE default, all four levels log.
     */
    private static DebugLevel level = DebugLevel.VERBOSE;
    private static String defaultTag = "AppDebug";
    private static String fallbackTag = "Dev";

    public static void debugWithTag(String tag, String msg) {
        debug(tag,msg);
    }
    /**
     * Prints through Throwable.printStackTrace, with no level check.
     */
    public static void printStackTrace(Exception exception) {
        exception.printStackTrace();
    }

    public static void debug(String msg) {
        debug(defaultTag, msg, null);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (level.isSameOrLessThan(DebugLevel.DEBUG)) {
            // A null message is replaced with the literal "noMsg"; each level makes the same
            // substitution.
            if (null == msg) {
                msg = "noMsg";
            }

            if (null == tr) {
                Log.d(tag, msg);
            } else {
                Log.d(tag, msg, tr);
            }
        }

    }

    /**
     * The second string argument is logged as the message under defaultTag, not as a tag.
     */
    public static void debug(String tag, Throwable tr) {
        debug(defaultTag, tag, tr);
    }

    /**
     * Through the overload above, the message logged is the defaultTag text itself.
     */
    public static void debug(Throwable tr) {
        debug(defaultTag, tr);
    }

    public static void error(String msg) {
        error(defaultTag, msg, null);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (level.isSameOrLessThan(DebugLevel.ERROR)) {
            if (null == msg) {
                msg = "noMsg";
            }

            if (null == tr) {
                Log.e(tag, msg);
            } else {
                Log.e(tag, msg, tr);
            }
        }

    }

    /**
     * With a null message, this logs "noMsg" and the throwable under the given tag.
     */
    public static void error(String tag, Throwable tr) {
        error(tag, null, tr);
    }

    public static void error(Throwable tr) {
        error(defaultTag, tr);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (level.isSameOrLessThan(DebugLevel.INFO)) {
            if (null == msg) {
                msg = "noMsg";
            }

            if (null == tr) {
                Log.i(tag, msg);
            } else {
                Log.i(tag, msg, tr);
            }
        }

    }

    public static void warning(String tag, String msg) {
        warning(tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable tr) {
        if (level.isSameOrLessThan(DebugLevel.WARNING)) {
            if (null == msg) {
                msg = "noMsg";
            }

            if (null == tr) {
                Log.w(tag, msg);
            } else {
                Log.w(tag, msg, tr);
            }
        }

    }

    /**
     * As with debug, the string argument becomes the message under defaultTag.
     */
    public static void warning(String tag, Throwable tr) {
        warning(defaultTag, tag, tr);
    }

    public static void warning(Throwable tr) {
        warning("", tr);
    }

    public static enum DebugLevel {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE;

        public static DebugLevel ALL = VERBOSE;

        /**
         * True when this level is at or after the argument in declaration order: with level INFO,
         * the INFO, WARNING and ERROR checks pass and DEBUG fails, and with NONE every check
         * fails.
         */
        public boolean isSameOrLessThan(DebugLevel level) {
            return this.compareTo(level) >= 0;
        }
    }
}
