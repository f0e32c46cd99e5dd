package cache;

/** A loaded ad kept for later renders, good for expireTime milliseconds from now. */
public final class CacheEntry {
    private final Object data;
    private final long expiresAt;

    public CacheEntry(Object data, long expireTime) {
        this.data = data;
        this.expiresAt = System.currentTimeMillis() + expireTime;
    }

    public Object getData() {
        return data;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
