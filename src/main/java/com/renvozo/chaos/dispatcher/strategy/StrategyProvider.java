package com.renvozo.chaos.dispatcher.strategy;

import android.content.Context;

import com.renvozo.chaos.dispatcher.bean.FileBean;

import app.callback3.SourceFactory;

/** The video delivery strategy: which file of a dispatch to play, and the network settings. */
public interface StrategyProvider {

    /** Loads the cached strategy and asks the server for the current one. */
    void init(Context context, SourceFactory factory, boolean is4G, String strategyUrl);

    /**
     * The file to play for the measured speed (kbit/s), the H265 errors met so far and the
     * device's codec levels ({H265, H264}, 0 = a decoder is there); null when none fits.
     */
    FileBean getBestFileBean(int realCheckBitrate, int h265Error, int[] s, FileBean[] urls);

    long getSocketTimeoutDelay(boolean is4G, int socketTimeout);

    long getConnectTimeoutDelay(boolean is4G, int connectTimeout);

    long getPreDownloadBytes();

    int getPreDownloadQueue();

    long getPreDownloadTimeout();

    long getDefaultBytesDownloadOnce();

    int getRetryCount();

    /** The strategy the server sends (see ChaosStrategyManager.parseStrategy for its keys). */
    class StrategyConfig {
        /** Divides the measured speed before files are compared with it; at least 1. */
        public int speedRate = 1;
        /** 0 picks the bitrate closest to the speed, 1 (strict) keeps below it. */
        public int strategy = 0;
        /** The codecs the server lets play, e.g. "H264" or "H264,H265". */
        public String videoCoding = "H264";
        /** H265 errors after which H265 files are no longer picked. */
        public int h265Retry = 0;
        public String h264Codec;
        public String h265Codec;
        public boolean h264HardDecoding = false;
        public boolean h265HardDecoding = false;
        public long chaosConnectTimeout = 1200;
        public long chaosSocketTimeout = 2000;
        public NetworkConfig2 defaultNetwork = new NetworkConfig2();
        public NetworkConfig2 highNetwork = new NetworkConfig2();
        public NetworkConfig2 defaultNormalNetwork = new NetworkConfig2();
        public NetworkConfig2 highNormalNetwork = new NetworkConfig2();

        public boolean isStrictStrategy() {
            return strategy == 1;
        }

        /** The strict strategy ranks a file below the speed ahead of any above it. */
        public boolean preferBitrateBelowSpeed() {
            return isStrictStrategy();
        }

        public boolean isH265Enabled() {
            return videoCoding != null && videoCoding.toUpperCase().contains("H265");
        }

        @Override
        public String toString() {
            return "{speedRate=" + speedRate + ",strategy=" + strategy + ",videoCoding=" + videoCoding
                    + ",h265Retry=" + h265Retry + "}";
        }

        /** Download settings of one network kind and time of day. */
        public static class NetworkConfig2 {
            public int bufferFrames = 0;
            public long bytesDownloadOnce = 2 * 1024 * 1024;
            public long connectTimeout = 2000;
            public long socketTimeout = 10000;
            public int retry = 3;
            /** 0 keeps the timeout on retries, 1 grows it, 2 lets it decay. */
            public int retryStrategy = 0;
            /** Hours in which this config applies, "start-end" (e.g. "19-23", or "22-2" over midnight). */
            public String timeRange = "";
            public long preDownloadBytes = 512000;
            public int preDownloadQueue = 3;
            public long preDownloadTimeout = 10000;

            public boolean isFixedRetry() {
                return retryStrategy == 0;
            }

            public boolean isDecayRetry() {
                return retryStrategy == 2;
            }

            public boolean isInTimeRange(int hour) {
                if (timeRange == null) {
                    return false;
                }
                String[] bounds = timeRange.trim().split("-");
                if (bounds.length != 2) {
                    return false;
                }
                try {
                    int start = Integer.parseInt(bounds[0].trim());
                    int end = Integer.parseInt(bounds[1].trim());
                    return start <= end ? hour >= start && hour <= end : hour >= start || hour <= end;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
    }
}
