package app.filter;

import utils.LogUtils;

public class ZaldeMexLogger {

    /**
     * Every message goes under one tag with the current epoch milliseconds appended, so entries
     * can be ordered.
     */
    public static void logInfo(String content) {
        LogUtils.info("ZaldeMexProcessor",
                content + "---时间戳：" + System.currentTimeMillis());
    }

    public static void logError(String content) {
        LogUtils.error("ZaldeMexProcessor",
                content + "---时间戳：" + System.currentTimeMillis());
    }

    public static void logException(String method, Exception e) {
        logError(method + "---" + e.toString());
    }
}
