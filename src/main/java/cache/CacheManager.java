/*
 * Keeps one process-wide map of entries, and every access is synchronized on the single instance.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

/** The networks' loaded ads kept in memory by key; an expired entry is not handed out. */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();
    private final Map<CacheKey, CacheEntry> entries = new HashMap<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void put(CacheKey key, CacheEntry entry) {
        entries.put(key, entry);
    }

    public synchronized CacheEntry get(CacheKey key) {
        CacheEntry entry = entries.get(key);
        // An expired entry is dropped by the read that finds it, so this read and later ones
        // return null, while entries nobody reads stay in the map.
        if (entry != null && entry.isExpired()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public synchronized void remove(CacheKey key) {
        entries.remove(key);
    }
}
