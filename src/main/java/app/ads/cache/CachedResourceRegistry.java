/*
 * Keeps a process-wide, thread-safe set of resource strings as keys of a static ConcurrentHashMap,
 * each value true. Every method ignores empty or null strings, and isCached reports false for
 * them.
 */
package app.ads.cache;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class CachedResourceRegistry {

    private static final ConcurrentHashMap<String, Boolean> cachedResources = new ConcurrentHashMap();


    public static boolean isCached(String resource) {
        if (TextUtils.isEmpty(resource)) return false;
        return cachedResources.containsKey(resource);
    }

    public static void markCached(String resource) {
        if (TextUtils.isEmpty(resource)) return;
        cachedResources.put(resource, true);
    }

    public static void unmarkCached(String resource) {
        if (TextUtils.isEmpty(resource)) return;
        cachedResources.remove(resource);
    }

}
