package com.renvozo.scheme.download;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The system downloads the app started and has not finished with, by download id: what was asked
 * for (its url) and the file it goes to. DownloadHelper2 fills it; DownloadCompletedReceiver and
 * DownloadHelper2's own check take each entry out once the download is done.
 */
public final class DownloadTaskRegistry {

    public static final ConcurrentHashMap<Long, String> downloadNames = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, String> downloadPaths = new ConcurrentHashMap<>();

    private DownloadTaskRegistry() {
    }
}
