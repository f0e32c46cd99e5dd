/*
 * Null-tolerant file checks on paths given as text.
 */
package com.renvozo.immersive.ad.util;

import android.text.TextUtils;

import java.io.File;

/** File checks of the immersive ad's downloads. */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        // false for an empty path or when the delete fails.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }
}
