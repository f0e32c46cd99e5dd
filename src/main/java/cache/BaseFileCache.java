package cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A cache file opened for random access in the given mode ("r", "rw", ...).
 */
public class BaseFileCache {

    protected final File file;
    protected final RandomAccessFile dataFile;

    public BaseFileCache(File file, String mode) throws FileNotFoundException {
        this.file = file;
        this.dataFile = new RandomAccessFile(file, mode);
    }
}
