/*
 * Carries the inputs VideoPlayer.open reads: the proxy URL, used when non-empty, the original URL
 * as fallback and for reports, a cache key and a tag.
 */
package media.player;

public class VideoSource {
    private String proxyUrl;

    private String originalUrl;

    private String cacheKey;

    private String sourceTag;

    /**
     * cacheKey stays null until set, and a null key makes VideoPlayer skip its stats lookups.
     */
    public VideoSource(String originalUrl, String proxyUrl) {
        this.originalUrl = originalUrl;
        this.proxyUrl = proxyUrl;

    }


    public String getProxyUrl() {
        return proxyUrl;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }


    public void setCacheKey(String key) {
        cacheKey = key;
    }


    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }
}
