/*
 * Cache file opened on a file with a mode, all behaviour inherited from BaseFileCache.
 */
package cache;

import java.io.File;
import java.io.FileNotFoundException;

public class RandomAccessFileCache extends BaseFileCache {

    public RandomAccessFileCache(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
