/*
 * Stand-in for China Telecom's one-tap login SDK, which no registry serves: where the SDK's trace
 * output goes.
 */
package cn.com.chinatelecom.account.api;

public interface TraceLogger {
    void debug(String tag, String info);

    void info(String tag, String info);

    void warn(String tag, String info, Throwable throwable);
}
