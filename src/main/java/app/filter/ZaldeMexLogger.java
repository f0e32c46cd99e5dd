/*
 * Writes info and error lines under one fixed tag through Logger2 and appends the current
 * epoch-millisecond timestamp to each message; exceptions are logged as errors in the form
 * method---exception text.
 */
package app.filter;

import logging.Logger2;

public class ZaldeMexLogger {

    public static void logInfo(String content) {
        Logger2.info("ZaldeMexProcessor",
                content + "---时间戳：" + System.currentTimeMillis());
    }

    public static void logError(String content) {
        Logger2.error("ZaldeMexProcessor",
                content + "---时间戳：" + System.currentTimeMillis());
    }

    public static void logException(String method, Exception e) {
        logError(method + "---" + e.toString());
    }
}
