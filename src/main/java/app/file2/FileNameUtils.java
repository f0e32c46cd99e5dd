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

    /**
     * The name of a path or URL without its folders, query and extension: "https://h/a/b.zip?x=1"
     * gives "b"; null for null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int query = path.indexOf('?');
        String name = query >= 0 ? path.substring(0, query) : path;
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
