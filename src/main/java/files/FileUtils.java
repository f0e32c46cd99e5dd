package files;

/**
 * File name helpers.
 */
public class FileUtils {

    /** The text after the last dot of the file name, lower-case; "" when it has none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) : "";
    }

    /** True when a file or folder exists at path. */
    public static boolean isFileExist(String path) {
        return path != null && new java.io.File(path).exists();
    }
}
