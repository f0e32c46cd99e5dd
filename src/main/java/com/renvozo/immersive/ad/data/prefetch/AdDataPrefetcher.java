package com.renvozo.immersive.ad.data.prefetch;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks ahead for an immersive ad page's data. The ad service behind it is not part of this build,
 * so a request brings no data: the page then loads its H5 address alone.
 */
public final class AdDataPrefetcher {
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private AdDataPrefetcher() {
    }

    public static void prefetch(String pageId, boolean force) {
        if (pageId != null && (force || !REQUESTED.contains(pageId))) {
            REQUESTED.add(pageId);
        }
    }
}
