package cache;

import java.io.File;

/**
 * A cache whose files are kept within a limit: isWithinLimit tells whether the cache may keep its
 * files at the given total size and count, and onFileDeleted is told of each file removed.
 */
public abstract class LimitedCache {

    protected abstract boolean isWithinLimit(File file, long totalSize, int totalCount);

    protected abstract void onFileDeleted(File file, long totalSize);
}
