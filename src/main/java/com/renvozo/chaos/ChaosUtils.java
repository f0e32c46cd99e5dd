package com.renvozo.chaos;

import com.danikula.videocache.lib3.UrlUtils;

/** Addresses of the video delivery service, and helpers of its dispatch. */
public final class ChaosUtils {

    private static final String REPORT_URL = "https://chaos.example/v1/report";
    private static final String PREVIEW_REPORT_URL = "https://prechaos.example/v1/report";
    private static final String STRATEGY_URL = "https://chaos.example/v1/strategy";

    private ChaosUtils() {
    }

    /** Where the playback statistics go: the preview service for preview builds. */
    public static String getReportUrl(boolean preview) {
        return preview ? PREVIEW_REPORT_URL : REPORT_URL;
    }

    /** Where the download strategy comes from (the same service on every network). */
    public static String getStrategyUrl(boolean is4G) {
        return STRATEGY_URL;
    }

    /** The URL as handed to a renewal: its query, which carries the signature, left out. */
    public static String shield(String url) {
        return UrlUtils.stripQuery(url);
    }

    public static boolean isH265(String codec) {
        return "H265".equalsIgnoreCase(codec) || "HEVC".equalsIgnoreCase(codec);
    }
}
