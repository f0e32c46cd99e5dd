/*
 * Forwards LogPrinter output to one static LogHandler, choosing the handler method by the Android
 * log priority.
 */
package com.renvozo.puff.meitu;

import android.util.Log;

import log.LogPrinter;
import logging.LogCenter;
import logging.LogHandler;

public class PuffLogAdapter implements LogPrinter {
    public static final LogHandler logger = new LogHandler();

    public PuffLogAdapter() {
        // Each new adapter registers the same shared handler with LogCenter again.
        LogCenter.register(logger);
    }

    @Override
    public void print(int priority, String tag, String msg) {
        // Only VERBOSE through ERROR are forwarded; any other priority, such as Log.ASSERT, is
        // dropped.
        switch (priority) {
            case Log.VERBOSE:
                logger.verbose(tag, msg);
                break;
            case Log.DEBUG:
                logger.debug(tag, msg);
                break;
            case Log.INFO:
                logger.info(tag, msg);
                break;
            case Log.WARN:
                logger.warn(tag, msg);
                break;
            case Log.ERROR:
                logger.error(tag, msg);
                break;
        }
    }
}
