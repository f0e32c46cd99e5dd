/*
 * Exposes a static 50 millisecond timeout through a getter.
 */
package ads.config;

public class TimeConfig {
    static long timeoutMs = 50l;

    public static long getTimeoutMs() {
        return timeoutMs;
    }
}
