/*
 * Turns a material URL into its download paths. getTmpFilePath names the partial file,
 * markDownloaded renames it to its final name and reports through the callback, and
 * markDownloadFailed removes it. All three rebuild the same path from the URL's cache key and the
 * category folder.
 */
package com.renvozo.immersive.ad.download.cache;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.immersive.ad.download.queue.MaterialDownloadQueue2;

import java.io.File;

import common.CacheKeyUtils;
import fileio.FileChecker;

/**
 * Where the immersive ad's materials are downloaded: into "<name>.tmp" in the category's folder,
 * then renamed to the name that FileChecker.isFileDownloaded looks for.
 */
public final class MaterialCache {

    private MaterialCache() {
    }

    public static String getTmpFilePath(Context context, String url, String category) {
        String dir = FileChecker.getDestDirPath(context, category);
        // A null here makes both mark methods skip their file work.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(url)) {
            return null;
        }
        return new File(dir, CacheKeyUtils.generateKey(url) + ".tmp").getPath();
    }

    public static void markDownloaded(Context context, String url, String category,
                                      MaterialDownloadQueue2.ResultCallback callback) {
        String tmp = getTmpFilePath(context, url, category);
        // false when no path could be built or the rename fails, for example because the temporary
        // file is missing.
        boolean success = tmp != null
                && new File(tmp).renameTo(new File(FileChecker.getDestDirPath(context, category), CacheKeyUtils.generateKey(url)));
        if (callback != null) {
            // The callback hears the outcome even on failure; with no callback, nothing reports
            // it.
            callback.onResult(success);
        }
    }

    public static void markDownloadFailed(Context context, String url, String category) {
        String tmp = getTmpFilePath(context, url, category);
        if (tmp != null) {
            // The delete result is ignored, since a missing temporary file leaves nothing to
            // clean.
            new File(tmp).delete();
        }
    }
}
