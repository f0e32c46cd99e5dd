package com.renvozo.mtcpdownload;

/** The key under which per-download data is kept: the package name or task id, trimmed. */
public final class DownloadKeyUtils {
    private DownloadKeyUtils() {
    }

    public static String getKey(String id) {
        return id == null ? "" : id.trim();
    }
}
