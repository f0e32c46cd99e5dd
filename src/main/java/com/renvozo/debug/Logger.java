/*
 * Static logging front end over android.util.Log. Errors are filtered only by the configured
 * level. Verbose, debug, info and warning messages also need the DEBUG constant, which is false,
 * so those calls write nothing. Many of the public methods are aliases that route to one of these
 * two paths.
 */
package com.renvozo.debug;

import app.config3.MtmvConstants;

public class Logger {
	private static String tagPrefix = MtmvConstants.MODULE_TAG;
	private static String messagePrefix = "";
	/**
	 * Most verbose level, so every level check passes by default.
	 */
	private static LoggerLevel level = LoggerLevel.VERBOSE;

	public enum LoggerLevel {
		/**
		 * Declared order matters: isSameOrLessThan compares ordinals, from NONE as the quietest to
		 * VERBOSE as the loudest.
		 */
		NONE, ERROR, WARNING, INFO, Logger, VERBOSE;
		public static LoggerLevel ALL = VERBOSE;

		public boolean isSameOrLessThan(LoggerLevel levelB) {
			// True when the configured level is at least as verbose as the message level. With
			// level WARNING, an INFO message gives WARNING.compareTo(INFO) = -1, so it is dropped.
			return this.compareTo(levelB) >= 0;
		}
	}

	public static void error(String tag, String msg) {
		errorWithThrowable(tag, msg, null);
	}

	/** The throwable with its stack trace, under the class's tag. */
	public static void error(Throwable tr) {
		errorWithThrowable("Logger", String.valueOf(tr), tr);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable tr) {
		if (level.isSameOrLessThan(LoggerLevel.ERROR)) {
			if(tr == null) {
				android.util.Log.e(tag, msg);
			}
			else {
				android.util.Log.e(tag, msg, tr);
			}
		}
	}

	public static final boolean DEBUG = false;
	public static final boolean DEBUG_TOAST = false;

	private static boolean isLoggable(LoggerLevel messageLevel) {
		// Since DEBUG is a false constant, this is false for every level.
		return DEBUG && level.isSameOrLessThan(messageLevel);
	}

	private static String text(Object msg) {
		return messagePrefix + String.valueOf(msg);
	}

	public static void log(Object msg) {
		log(tagPrefix, msg);
	}

	public static void log(String tag, Object msg) {
		if (isLoggable(LoggerLevel.VERBOSE)) {
			android.util.Log.v(tag, text(msg));
		}
	}

	public static void logMessage(String tag, Object msg) {
		log(tag, msg);
	}

	public static void trace(String tag, Object msg) {
		log(tag, msg);
	}

	/** Logs the message with the milliseconds passed since startTime. */
	public static void logElapsed(String tag, Object msg, long startTime) {
		// The elapsed time is appended with no separator: msg "done", startTime 1000 and a current
		// time of 1250 log "done250".
		log(tag, msg + String.valueOf(System.currentTimeMillis() - startTime));
	}

	public static void debug(Object msg) {
		debug(tagPrefix, msg);
	}

	public static void debug(String tag, Object msg) {
		if (isLoggable(LoggerLevel.Logger)) {
			android.util.Log.d(tag, text(msg));
		}
	}

	public static void d(String tag, Object msg) {
		debug(tag, msg);
	}

	public static void info(String tag, Object msg) {
		if (isLoggable(LoggerLevel.INFO)) {
			android.util.Log.i(tag, text(msg));
		}
	}

	public static void i(String tag, Object msg) {
		info(tag, msg);
	}

	public static void warn(String tag, Object msg) {
		if (isLoggable(LoggerLevel.WARNING)) {
			android.util.Log.w(tag, text(msg));
		}
	}

	public static void w(String tag, Object msg) {
		warn(tag, msg);
	}

	public static void e(String tag, Object msg) {
		error(tag, String.valueOf(msg));
	}

	public static void LOGE(String tag, Object msg) {
		error(tag, String.valueOf(msg));
	}

	public static void printStackTrace(Throwable t) {
		logException(tagPrefix, t);
	}

	public static void logException(Throwable t) {
		logException(tagPrefix, t);
	}

	public static void logException(String tag, Throwable t) {
		errorWithThrowable(tag, String.valueOf(t), t);
	}

	public static void logError(String tag, Throwable t) {
		logException(tag, t);
	}

	public static void exception(String tag, Throwable t) {
		logException(tag, t);
	}
}
