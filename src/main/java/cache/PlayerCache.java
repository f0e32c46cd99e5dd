package cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.player.VideoPlayer;

/**
 * Players kept alive between two views of the same video (a list item and its detail or preview
 * page), by the video's address. At most two are kept: the oldest is released when a third comes.
 */
public final class PlayerCache {
    private static final int MAX_PLAYERS = 2;
    private static final LinkedHashMap<String, VideoPlayer> players = new LinkedHashMap<>();

    private PlayerCache() {
    }

    /** Keeps the player under the url; a null player or url keeps nothing. */
    public static synchronized void put(VideoPlayer player, String url) {
        if (player == null || url == null) {
            return;
        }
        VideoPlayer old = players.remove(url);
        if (old != null && old != player) {
            old.release();
        }
        players.put(url, player);
        if (players.size() > MAX_PLAYERS) {
            Iterator<Map.Entry<String, VideoPlayer>> it = players.entrySet().iterator();
            VideoPlayer eldest = it.next().getValue();
            it.remove();
            eldest.release();
        }
    }

    /** Same as put. */
    public static void store(VideoPlayer player, String url) {
        put(player, url);
    }

    /** The player kept under the url, taken out of the cache (null when none). */
    public static synchronized VideoPlayer obtain(String url) {
        return url == null ? null : players.remove(url);
    }

    /** The player kept under the url, left in the cache (null when none). */
    public static synchronized VideoPlayer find(String url) {
        return url == null ? null : players.get(url);
    }

    /** Same as find. */
    public static VideoPlayer getPlayer(String url) {
        return find(url);
    }

    /** Drops the url's entry if it still holds this player; the player is not released. */
    public static synchronized void clear(VideoPlayer player, String url) {
        if (url != null && players.get(url) == player) {
            players.remove(url);
        }
    }

    /** Releases every kept player but the one under keepUrl. */
    public static void release(String keepUrl) {
        List<VideoPlayer> released = new ArrayList<>();
        synchronized (PlayerCache.class) {
            Iterator<Map.Entry<String, VideoPlayer>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, VideoPlayer> entry = it.next();
                if (!entry.getKey().equals(keepUrl)) {
                    released.add(entry.getValue());
                    it.remove();
                }
            }
        }
        for (VideoPlayer player : released) {
            player.release();
        }
    }
}
