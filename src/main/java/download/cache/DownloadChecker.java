package download.cache;

/** The video cache as a player sees it: what is cached, the address to play from, and cache listeners per URL. */
public interface DownloadChecker {
    boolean isCached(String url);

    String getProxyUrl(String url);

    void registerCacheListener(CacheListener listener, String url);

    void unregisterCacheListener(CacheListener listener, String url);
}
