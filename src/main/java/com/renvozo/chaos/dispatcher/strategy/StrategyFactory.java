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
}
