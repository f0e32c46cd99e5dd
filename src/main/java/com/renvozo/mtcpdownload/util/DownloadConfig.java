package com.renvozo.mtcpdownload.util;

/** Settings of the app-download component that hold for this process. */
public final class DownloadConfig {
    private static volatile boolean enable4G;

    private DownloadConfig() {
    }

    /** Allows downloads on mobile data until the process ends. */
    public static void setEnable4G(boolean enable) {
        enable4G = enable;
    }

    public static boolean isEnable4G() {
        return enable4G;
    }
}
