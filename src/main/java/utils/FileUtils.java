package utils;

import java.io.File;
import java.io.IOException;

/**
 * File checks and copies of the media and publish code.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String path) {
        return files.FileUtils.isFileExists(path);
    }

    /** Copies the file; false when it failed. */
    public static boolean copyFile(String srcPath, String destPath) {
        try {
            files.FileUtils.copyFile(srcPath, destPath);
            return true;
        } catch (IOException e) {
            new File(destPath).delete();
            return false;
        }
    }
}
