/*
 * Keeps downloaded streams as files in one folder, one file per URI under the name the generator
 * gives it, and deletes the oldest files once their total length passes maxSize. put copies into a
 * .tmp file beside the target and renames it into place only after a full copy, so a reader never
 * finds half a file, and each successful put then trims. get touches the file's modification time,
 * and trimToSize orders files by that time, so a read counts as a use.
 */
package disk.cache;

import com.renvozo.mtcpweb.util.Md5FileNameGenerator;
import common.IoUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/** Files of one LRU bucket in a folder, named by the generator; the least recently used go when the folder outgrows its size. */
public class DiskLruCache implements DiskCache {
    private final File directory;
    private final Md5FileNameGenerator fileNameGenerator;
    private long maxSize;

    public DiskLruCache(File directory, Md5FileNameGenerator fileNameGenerator, long maxSize) {
        this.directory = directory;
        this.fileNameGenerator = fileNameGenerator;
        this.maxSize = maxSize;
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
    }

    @Override
    public boolean put(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) {
        File file = fileFor(imageUri);
        File tmp = new File(file.getPath() + ".tmp");
        boolean copied = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmp);
            copied = IoUtils.copyStream(imageStream, os, listener);
        } catch (IOException e) {
            copied = false;
        } finally {
            IoUtils.closeQuietly(os);
        }
        // A failed copy or rename drops the temporary file and reports false, leaving any earlier
        // file for the URI as it was.
        if (copied && tmp.renameTo(file)) {
            trimToSize();
            return true;
        }
        tmp.delete();
        return false;
    }

    /** The cached file (marked as just used), or null when none is kept. */
    @Override
    public File get(String imageUri) {
        File file = fileFor(imageUri);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        trimToSize();
    }

    private File fileFor(String imageUri) {
        return new File(directory, fileNameGenerator.generate(imageUri));
    }

    private synchronized void trimToSize() {
        File[] files = directory.listFiles();
        // A maxSize of zero or less turns trimming off; null means the folder could not be listed.
        if (files == null || maxSize <= 0) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        // Oldest modification time first: with files of 40, 30 and 50 bytes and maxSize 100, the
        // total of 120 drops to 80 after the 40-byte file, if oldest, is deleted, and the loop
        // stops.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
