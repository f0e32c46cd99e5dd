package log;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * The app's log: writes to android.util.Log, or to the printer handed in with setLogger. Debug and
 * verbose lines are written only when DEBUG is on.
 */
public final class Logger2 {

    public static final boolean DEBUG = false;
    public static final boolean isDebug = DEBUG;
    private static final String DEFAULT_TAG = "Logger2";
    private static volatile LogPrinter printer;
    private static volatile String defaultTag = DEFAULT_TAG;

    private Logger2() {
    }

    /** Uses the package name as the tag of lines written without one. */
    public static void init(Context context) {
        if (context != null) {
            defaultTag = context.getPackageName();
        }
    }

    public static void setLogger(LogPrinter logPrinter) {
        printer = logPrinter;
    }

    private static void write(int priority, String tag, String msg) {
        if (priority < Log.INFO && !DEBUG) {
            return;
        }
        String text = String.valueOf(msg);
        LogPrinter current = printer;
        if (current != null) {
            current.print(priority, tag, text);
        } else {
            Log.println(priority, tag == null ? defaultTag : tag, text);
        }
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    public static void d(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void logFormat(String format, Object... args) {
        d(format(format, args));
    }

    public static void logWithTag(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String msg) {
        write(Log.INFO, defaultTag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void print(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, defaultTag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void warnFormat(String format, Object... args) {
        warn(format(format, args));
    }

    public static void warnThrowable(Throwable t) {
        write(Log.WARN, defaultTag, Log.getStackTraceString(t));
    }

    public static void e(String msg) {
        write(Log.ERROR, defaultTag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }

    public static void logError(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void logThrowable(String tag, Throwable t) {
        write(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void logThrowable(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void exception(String tag, Throwable t) {
        logThrowable(tag, t);
    }

    public static void logException(String tag, Throwable t) {
        logThrowable(tag, t);
    }

    public static void logException(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void print(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void printException(Throwable t) {
        logThrowable(defaultTag, t);
    }

    public static void printStackTrace(Throwable t) {
        logThrowable(defaultTag, t);
    }
}
