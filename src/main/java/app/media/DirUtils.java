package app.media;

import android.text.TextUtils;

import java.io.File;

/**
 * Makes sure a directory exists: creates it with its missing parents. Each method name that the
 * callers use does the same.
 */
public final class DirUtils {

    private DirUtils() {
    }

    /** True when the directory exists afterwards; false for an empty path or a file in its way. */
    public static boolean ensureDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDirectory(String path) {
        return ensureDir(path);
    }

    public static boolean makeDirs(String path) {
        return ensureDir(path);
    }

    public static boolean mkdirs(String path) {
        return ensureDir(path);
    }

    public static boolean createDir(String path) {
        return ensureDir(path);
    }
}
