/*
 * Every level method ends in write. write sends the line to the printer set with setLogger if
 * there is one, or else to Log.println under the given tag, using defaultTag when the tag is null.
 * Most public methods are aliases that forward to debug, info, warn or error. The format helpers
 * use Locale.ROOT. The DEBUG flags are compile-time false, but isEnabled() also reads a switch
 * that can be set at run time.
 */
package logging;

import android.content.Context;
import android.util.Log;

import log.LogPrinter;

import java.util.Locale;

/**
 * The app's logger: each level writes to {@link Log} under the caller's tag (or the default one),
 * or to the printer handed in with setLogger.
 */
public final class Logger2 {

    /**
     * The tag used until init runs; warnFormat always uses this one.
     */
    private static final String DEFAULT_TAG = "Logger2";

    /** Whether debug-only logging and checks are on. */
    public static final boolean DEBUG = false;
    /**
     * All of these aliases equal DEBUG.
     */
    public static final boolean ENABLED = DEBUG;
    public static final boolean isDebug = DEBUG;
    public static final boolean isEnabled = DEBUG;
    public static final boolean enabled = DEBUG;

    /**
     * Volatile so that a printer set on one thread is seen by callers on other threads.
     */
    private static volatile LogPrinter printer;
    private static volatile String defaultTag = DEFAULT_TAG;

    private Logger2() {
    }

    /** Uses the package name as the tag of lines written without one. */
    public static void init(Context context) {
        if (context != null) {
            // A null context keeps the current default tag.
            defaultTag = context.getPackageName();
        }
    }

    public static void setLogger(LogPrinter logPrinter) {
        printer = logPrinter;
    }

    private static void write(int priority, String tag, String msg) {
        // Reads the volatile field once, so the null check and the call use the same printer even
        // if setLogger runs in between.
        LogPrinter current = printer;
        if (current != null) {
            current.print(priority, tag, msg);
        } else {
            // A null tag, as trace passes, falls back to defaultTag.
            Log.println(priority, tag == null ? defaultTag : tag, msg);
        }
    }

    public static void logFormat(String format, Object... args) {
        debugFormat(format, args);
    }

    public static void logWithTag(String tag, String msg) {
        debug(tag, msg);
    }

    public static void print(Object msg) {
        debug(msg);
    }

    public static void warn(Object msg) {
        warn(defaultTag, msg);
    }

    public static void warnThrowable(Throwable t) {
        warn(t);
    }

    public static void exception(String tag, Throwable t) {
        error(tag, t);
    }

    public static void print(Throwable t) {
        printThrowable(t);
    }

    public static void printException(Throwable t) {
        printThrowable(t);
    }

    private static volatile boolean switchedOn;

    /** Turns the lines that callers write only when isEnabled() on or off at run time. */
    public static void setEnabled(boolean on) {
        switchedOn = on;
    }

    public static boolean isEnabled() {
        // With isEnabled fixed at false, this returns whatever setEnabled last stored.
        return isEnabled || switchedOn;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void verbose(String tag, Object msg) {
        write(Log.VERBOSE, tag, String.valueOf(msg));
    }

    /** Logs a step of a flow under the default tag. */
    public static void step(Object msg) {
        debug(msg);
    }

    /** Logs msg with the milliseconds passed since startTime (a System.currentTimeMillis value). */
    public static void timing(String tag, Object msg, long startTime) {
        // For example, a startTime of 1000 and a current time of 1250 log "msg (250 ms)".
        debug(tag, msg + " (" + (System.currentTimeMillis() - startTime) + " ms)");
    }

    public static void logElapsed(String tag, Object msg, long startTime) {
        timing(tag, msg, startTime);
    }

    public static void logVerbose(String tag, Object msg) {
        verbose(tag, msg);
    }

    public static void trace(Object msg) {
        verbose(null, msg);
    }

    // Debug level.

    public static void debug(Object msg) {
        write(Log.DEBUG, defaultTag, String.valueOf(msg));
    }

    public static void debug(String tag, Object msg) {
        write(Log.DEBUG, tag, String.valueOf(msg));
    }

    /** With three or more arguments the first is a format for the rest. */
    public static void debug(String format, Object arg1, Object arg2, Object... more) {
        // Packs the two fixed arguments and the rest into one array. For example, debug("%s-%s",
        // "a", "b") gives ["a","b"] and logs "a-b", while a two-argument call resolves to
        // debug(String, Object) instead.
        Object[] args = new Object[more.length + 2];
        args[0] = arg1;
        args[1] = arg2;
        System.arraycopy(more, 0, args, 2, more.length);
        debugFormat(format, args);
    }

    public static void debugFormat(String format, Object... args) {
        // The formatted line goes under defaultTag.
        debug(format(format, args));
    }

    public static void logDebug(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void d(Object msg) {
        debug(msg);
    }

    public static void d(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void b(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void log(Object msg) {
        debug(msg);
    }

    public static void log(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void logTagged(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void logMessage(Object msg) {
        debug(msg);
    }

    public static void logMessage(String tag, Object msg) {
        debug(tag, msg);
    }

    // Info level.

    public static void info(Object msg) {
        write(Log.INFO, defaultTag, String.valueOf(msg));
    }

    public static void info(String tag, Object msg) {
        write(Log.INFO, tag, String.valueOf(msg));
    }

    public static void infoFormat(String format, Object... args) {
        info(format(format, args));
    }

    public static void i(String tag, Object msg) {
        info(tag, msg);
    }

    public static void logInfo(String tag, Object msg) {
        info(tag, msg);
    }

    // Warning level.

    public static void warn(String tag, Object msg) {
        write(Log.WARN, tag, String.valueOf(msg));
    }

    public static void warn(Throwable t) {
        // Logs the throwable's full stack trace as the message.
        write(Log.WARN, defaultTag, Log.getStackTraceString(t));
    }

    public static void w(String tag, Object msg) {
        warn(tag, msg);
    }

    public static void warnFormat(String format, Object... args) {
        warn(DEFAULT_TAG, format(format, args));
    }

    public static void warning(String tag, Object msg) {
        warn(tag, msg);
    }

    // Error level.

    public static void error(Object msg) {
        write(Log.ERROR, defaultTag, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        write(Log.ERROR, defaultTag, Log.getStackTraceString(t));
    }

    public static void error(String tag, Object msg) {
        write(Log.ERROR, tag, String.valueOf(msg));
    }

    public static void error(String tag, Object msg, Throwable t) {
        // Logs the message, a newline, then the stack trace, as one line.
        write(Log.ERROR, tag, String.valueOf(msg) + '\n' + Log.getStackTraceString(t));
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void e(Object msg) {
        error(msg);
    }

    public static void e(String tag, Object msg) {
        error(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        error(tag, t);
    }

    public static void f(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logError(Throwable t) {
        error(t);
    }

    public static void logError(String tag, Object msg) {
        error(tag, msg);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void logException(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void logThrowable(String tag, Throwable t) {
        error(tag, t);
    }

    public static void printStackTrace(Throwable t) {
        error(t);
    }

    public static void printStackTrace(String tag, Throwable t) {
        error(tag, t);
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void printThrowable(Throwable t) {
        error(t);
    }

    public static void printThrowable(String tag, Throwable t) {
        error(tag, t);
    }

    private static String format(String format, Object... args) {
        // Locale.ROOT keeps numbers and decimals the same whatever the device's locale.
        return String.format(Locale.ROOT, format, args);
    }
}
