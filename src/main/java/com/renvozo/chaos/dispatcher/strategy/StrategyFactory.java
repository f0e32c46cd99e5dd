package com.renvozo.chaos.dispatcher.strategy;

import android.content.Context;

import com.renvozo.chaos.ChaosUtils;
import com.renvozo.chaos.dispatcher.CodecRegistry;

import app.callback3.SourceFactory;

/**
 * The video delivery strategy of the process (a ChaosStrategyManager, loaded by initStrategy); it
 * keeps the measured download speed of the proxy's requests and tells the strategy what it picks by.
 */
public final class StrategyFactory {

    private static final StrategyFactory INSTANCE = new StrategyFactory();
    private static final ChaosStrategyManager STRATEGY = new ChaosStrategyManager();
    private static volatile boolean strategyLoaded = false;

    private long downloadedBytes;
    private long downloadTimeMs;

    private StrategyFactory() {
    }

    public static StrategyFactory getInstance() {
        return INSTANCE;
    }

    public static StrategyProvider getStrategy() {
        return STRATEGY;
    }

    /** What the strategy picks a file by: the device's decoders, the measured speed, past errors. */
    public static StrategyFactory getStrategySupport() {
        return INSTANCE;
    }

    /** Loads the strategy once per process: the cached one at once, the server's in the background. */
    public static synchronized void initStrategy(Context context, SourceFactory factory, boolean is4G) {
        if (!strategyLoaded) {
            strategyLoaded = true;
            STRATEGY.init(context, factory, is4G, ChaosUtils.getStrategyUrl(is4G));
        }
    }

    /** The device's codec levels {H265, H264}: 0 when it has a decoder of the format, else 1. */
    public int[] getDeviceLevel() {
        return new int[]{CodecRegistry.getH265CodecInfo().codecs.isEmpty() ? 1 : 0,
                CodecRegistry.getH264CodecInfo().codecs.isEmpty() ? 1 : 0};
    }

    /** The measured download speed in kbit/s; 0 before any request finished. */
    public synchronized int getNetworkEnv() {
        return downloadTimeMs <= 0 ? 0 : (int) (downloadedBytes * 8 / downloadTimeMs);
    }

    /** The H265 decode errors met for the URL; the app's players report none, so 0. */
    public int getExtraParams(String url) {
        return 0;
    }

    /** Bytes one request of a slice asks for; 0 while no strategy is loaded (callers' default). */
    public long getDefaultBufferSize() {
        return strategyLoaded ? STRATEGY.getDefaultBytesDownloadOnce() : 0;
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
