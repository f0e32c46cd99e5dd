package com.renvozo.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on a removable (secondary) SD card: whether a file lies on one, and streams to read and
 * write it.
 */
public final class SdCardFileUtil {

    private SdCardFileUtil() {
    }

    /** True when the file lies under the root of a secondary external storage volume. */
    public static boolean isOnExtSdCard(File file, Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        String path = file.getAbsolutePath();
        // Index 0 is the primary (built-in) storage; the others are removable volumes.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String dir = dirs[i].getAbsolutePath();
            int appPart = dir.indexOf("/Android/data/");
            String root = appPart > 0 ? dir.substring(0, appPart) : dir;
            if (path.startsWith(root + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /** Null when the file can't be opened. */
    public static InputStream openInputStream(Context context, File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Creates the missing parent directories first; null when the file can't be opened. */
    public static OutputStream openOutputStream(Context context, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
