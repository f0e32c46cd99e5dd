/*
 * Moves downloads into place by rename and copies files by streaming; both make the target's
 * missing parent folders first and report failure by IOException.
 */
package fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File moves and copies for downloads. */
public class FileUtils {
    /** Renames source to target; throws when the rename fails. */
    public static void moveFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // renameTo returns false rather than throwing, for example across file systems, so false
        // becomes an exception here.
        if (!source.renameTo(target)) {
            throw new IOException("cannot move " + source + " to " + target);
        }
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Both streams close even when a read or write throws; an existing target is overwritten.
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
