package com.renvozo.chaos.dispatcher.strategy;

/** The video delivery strategy of the process; it keeps the measured download speed of the proxy's requests. */
public final class StrategyFactory {

    private static final StrategyFactory INSTANCE = new StrategyFactory();

    private long downloadedBytes;
    private long downloadTimeMs;

    private StrategyFactory() {
    }

    public static StrategyFactory getInstance() {
        return INSTANCE;
    }

    /** One finished request: its bytes and the time it took (ms). */
    public synchronized void recordDownload(long bytes, long timeMs) {
        if (bytes > 0 && timeMs > 0) {
            downloadedBytes += bytes;
            downloadTimeMs += timeMs;
        }
    }

    /**
     * The strategy's error count at which a URL entry is exhausted; 0 while no strategy is loaded
     * (the callers then use their own default).
     */
    public int getMaxErrorCount() {
        return 0;
    }

    /** Read timeout (ms) after errorCount errors; 0 while no strategy is loaded (callers' default). */
    public long getReadTimeout(boolean is4G, int errorCount) {
        return 0;
    }

    /** Connect timeout (ms) after errorCount errors; 0 while no strategy is loaded (callers' default). */
    public long getConnectTimeout(boolean is4G, int errorCount) {
        return 0;
    }
}
