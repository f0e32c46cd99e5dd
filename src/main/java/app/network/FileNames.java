/*
 * Splits file names at their last dot and builds numbered variants until one does not yet exist in
 * a directory.
 */
package app.network;

import java.io.File;

public class FileNames {
    /**
     * Returns null for null, empty or dotless names, and for names whose only dot is the first
     * character. So ".profile" has no base, while "a.b.txt" gives "a.b".
     */
    public static String getBaseName(String filename) {
        if (filename != null && !"".equals(filename)) {
            int index = filename.lastIndexOf(".");
            if (index > 0) {
                return filename.substring(0, index);
            }
        }
        return null;
    }

    /**
     * A trailing dot yields an empty extension: "photo." gives "".
     */
    public static String getExtension(String filename) {
        if (filename != null && !"".equals(filename)) {
            int index = filename.lastIndexOf(".");
            if (index > 0 && index + 1 <= filename.length()) {
                return filename.substring(index + 1, filename.length());
            }
        }
        return null;
    }

    /**
     * The directory is joined by plain concatenation, so it needs a trailing separator. Each
     * candidate is built from the original name, so with img.jpg and img_1.jpg present the result
     * is img_2.jpg, not a stacked suffix.
     */
    public static String getUniqueFileName(String directory, String fileName) {
        String file = fileName;
        File target = new File(directory + file);
        int i = 1;
        while (target.exists()) {
            file = buildNameWithSuffix(fileName, "_" + i);
            target = new File(directory + file);
            i++;
        }
        return file;
    }

    public static String buildNameWithSuffix(String filename, String suffix) {
        String base = getBaseName(filename);
        String ext = getExtension(filename);
        // Names without an extension get the suffix appended directly
        if (base == null) {
            return filename + suffix;
        }
        base = base + suffix;
        return base + "." + ext;
    }
}
