package app.file2;

public class FileNameUtils {
    /**
     * 返回文件扩展名
     */
    public static String getFileExtension(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf(".");
            // dot > 0 makes names with a leading dot or no dot return null. "a.tar.gz" gives "gz",
            // and "photo." gives an empty string.
            if ((dot > 0) && (dot + 1) <= filename.length()) {
                return filename.substring(dot + 1, filename.length());
            }
        }
        return null;
    }

    /** A file name for the url or path: the MD5 hex of the text, the same for the same text. */
    public static String toFileName(String text) {
        return util.FileUtils.md5(text);
    }

    public static String toSafeName(String path) {
        return toFileName(path);
    }
}
