package download.cache;

/**
 * A preload of one video into the cache: at most maxBytes of it (-1: all of it); the listener, when
 * one is set, is told once the file is cached. maxDuration and preloadMode tune the maker's proxy
 * and are kept for it.
 */
public class ProxyRequest {
    private final String url;
    private CacheListener listener;
    private long maxBytes = -1;
    private long maxDuration = -1;
    private int preloadMode;

    public ProxyRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public CacheListener getListener() {
        return listener;
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setPreloadMode(int preloadMode) {
        this.preloadMode = preloadMode;
    }
}
