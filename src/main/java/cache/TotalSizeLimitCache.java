/*
 * Size-based LimitedCache policy: files count as within the limit while the total size stays at or
 * below maxSize, and each deletion is logged.
 */
package cache;

import java.io.File;

import util.ChaosLog;

public class TotalSizeLimitCache extends LimitedCache {

    private long maxSize;

    public TotalSizeLimitCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive number!");
        }
        this.maxSize = maxSize;
    }

    @Override
    protected boolean isWithinLimit(File file, long totalSize, int totalCount) {
        // The limit is inclusive: with maxSize 100 a total of exactly 100 is still within it.
        return totalSize <= maxSize;
    }

    @Override
    protected void onFileDeleted(File file, long totalSize) {
        if (ChaosLog.isEnabled()) {
            ChaosLog.warn("Size Limit.Delete file " + file + ".TotalSize=" + totalSize + ",Limit:" + maxSize);
        }
    }
}
