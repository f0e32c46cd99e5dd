package download.cache;

/** Told by the video cache once enough of a URL is cached to play on. */
public interface CacheListener {
    void onCacheReady();

    void setCacheCallback(CacheCallback callback);
}
