package download.cache;

/**
 * What the page that plays a video hands to the cache's listener (media.player.VideoPlayer passes it
 * on to the listener it holds); the cache calls nothing on it itself.
 */
public interface CacheCallback {
}
