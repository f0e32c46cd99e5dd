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

}
