/*
 * Abstracts a video cache: preload a source, build a proxy URL, evict a source.
 */
package videocache;

import app.video.cache.VideoCacheProxyImpl;
import media.player.VideoSource;

public interface CacheBridge {
    void preload(VideoSource videoSource);

    String buildProxyUrl(VideoCacheProxyImpl proxy);

    void evict(VideoSource videoSource);
}
