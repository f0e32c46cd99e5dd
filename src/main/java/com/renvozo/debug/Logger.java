package com.renvozo.debug;

import app.config3.MtmvConstants;

public class Logger {
	private static String tagPrefix = MtmvConstants.MODULE_TAG;
	private static String messagePrefix = "";
	private static LoggerLevel level = LoggerLevel.VERBOSE;

	public enum LoggerLevel {
		NONE, ERROR, WARNING, INFO, Logger, VERBOSE;
		public static LoggerLevel ALL = VERBOSE;

		public boolean isSameOrLessThan(LoggerLevel levelB) {
			// Levels run from NONE to VERBOSE. A message passes when the configured level is at or
			// past its level, so VERBOSE lets ERROR through and NONE blocks it.
			return this.compareTo(levelB) >= 0;
		}
	}

	public static void error(String tag, String msg) {
		errorWithThrowable(tag, msg, null);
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

}
