package resume;

import java.io.File;

/**
 * The partial files of resumed downloads.
 */
public final class ResumeFiles {

    private ResumeFiles() {
    }

    /** Deletes the file at path, if there is one. */
    public static void delete(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /** The file's length in bytes, 0 when it does not exist. */
    public static long fileLength(String path) {
        return new File(path).length();
    }
}
