package com.renvozo.chaos;

/** Addresses of the video delivery service. */
public final class ChaosUtils {

    private static final String REPORT_URL = "https://chaos.example/v1/report";
    private static final String PREVIEW_REPORT_URL = "https://prechaos.example/v1/report";

    private ChaosUtils() {
    }

    /** Where the playback statistics go: the preview service for preview builds. */
    public static String getReportUrl(boolean preview) {
        return preview ? PREVIEW_REPORT_URL : REPORT_URL;
    }
}
