/*
 * Holds at most one CpmCacheAgent per position id in a concurrent map. CpmCacheAgent.create adds
 * entries and release removes them; a null id or a null agent is ignored and never stored.
 */
package com.renvozo.business.ads.core.cpm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The CPM cache agents of the positions, by position id; an agent registers itself when made. */
public class CpmCacheManager {
    private static final CpmCacheManager INSTANCE = new CpmCacheManager();
    private final Map<String, CpmCacheAgent> agents = new ConcurrentHashMap<>();

    public static CpmCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so only code in this package registers agents; a later put for the same id
     * replaces the earlier agent.
     */
    void putCacheAgent(String adPositionId, CpmCacheAgent agent) {
        if (adPositionId != null && agent != null) {
            agents.put(adPositionId, agent);
        }
    }

    public CpmCacheAgent getCacheAgent(String adPositionId) {
        return adPositionId == null ? null : agents.get(adPositionId);
    }

    public void removeCacheAgent(String adPositionId) {
        if (adPositionId != null) {
            agents.remove(adPositionId);
        }
    }
}
