package fileio;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import common.CacheKeyUtils;

/** Checks of downloaded and captured files. */
public final class FileChecker {

    private FileChecker() {
    }

    /** A file with content at the path. */
    public static boolean isValidFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile() && new File(path).length() > 0;
    }

    /** The cache folder of a download category, made if missing. */
    public static String getDestDirPath(Context context, String category) {
        File dir = new File(context.getCacheDir(), TextUtils.isEmpty(category) ? "material" : category);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getPath();
    }

    /** The URL's file is already in the folder. */
    public static boolean isFileDownloaded(String url, String destDirPath) {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(destDirPath)
                && new File(destDirPath, CacheKeyUtils.generateKey(url)).exists();
    }
}
