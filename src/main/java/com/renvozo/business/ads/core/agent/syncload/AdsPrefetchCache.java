/*
 * Process-wide store of the latest prefetch result for each ad position, kept in one static map
 * keyed by position id. The map is read and written only inside synchronized static methods, which
 * share the class lock, so puts, gets and removes from different threads do not interleave. Each
 * save replaces what the position held before. The two save helpers build a PrefetchInfo from the
 * request parameters, one carrying a dsp name and the other the parsed ad data.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdDataBean;

import logging.Logger2;

import java.util.HashMap;

public class AdsPrefetchCache {
    private static final boolean DEBUG = Logger2.DEBUG;

    private static HashMap<String, PrefetchInfo> prefetchInfoMap = new HashMap<>();

    /**
     * 清除所有缓存
     */
    public synchronized static void clearAll() {
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "cleatALlCache() called");
        }
        prefetchInfoMap.clear();
    }

    /**
     * Removing a position with no entry does nothing; the lookup before removal serves only the
     * debug log.
     */
    public synchronized static void remove(String adPositionId) {
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "delete put adPositionId = " + adPositionId);
        }

        PrefetchInfo prefetchInfo = prefetchInfoMap.get(adPositionId);
        if (prefetchInfo == null) {
            return;
        }
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "delete sale type = [" + prefetchInfo.getAdIdxBean() + "]");
        }

        prefetchInfoMap.remove(adPositionId);
    }

    /**
     * Returns null when nothing is saved for the position. Otherwise it returns the stored object
     * itself, so changes to it are seen by later callers.
     */
    public synchronized static PrefetchInfo getPrefetchInfo(String adPositionId) {
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "PrefetchInfo.get(), adPositionId : " + adPositionId);
        }
        PrefetchInfo prefetchInfo = prefetchInfoMap.get(adPositionId);

        if (prefetchInfo == null) {
            if (DEBUG) {
                Logger2.d("AdsPrefetchCache", "PrefetchInfo.get(), prefetchInfo == null, adPositionId : " + adPositionId);
            }
            return null;
        }

        return prefetchInfo;
    }


    /**
     * A null prefetchInfo is ignored and leaves any existing entry in place; a non-null one
     * overwrites the position's previous entry.
     */
    public synchronized static void savePrefetchInfo(String adPositionId, PrefetchInfo prefetchInfo) {
        if (prefetchInfo == null) {
            if (DEBUG) {
                Logger2.d("AdsPrefetchCache", "save ad PrefetchInfo is null. adPositionId = " + adPositionId);
            }
            return;
        }
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "AdsPrefetchCache put adPositionId = [" + adPositionId + "], prefetchInfo = [" + prefetchInfo + "]");
        }
        prefetchInfoMap.put(adPositionId, prefetchInfo);
    }

    /**
     * Saves a PrefetchInfo holding the params and dspName with no ad data; null params are
     * ignored. The method is not synchronized, but the map write happens inside savePrefetchInfo
     * under the lock.
     */
    public static void saveCpmPrefetchInfo(SyncLoadParams adLoadParams, final String dspName) {
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "saveCpmPrefetchInfo  adLoadParams = " + adLoadParams);
        }

        if (adLoadParams == null) {
            return;
        }
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "saveCpmPrefetchInfo adPositionId = " + adLoadParams.getAdPositionId() + " dspName = " + dspName);
        }
        PrefetchInfo prefetchInfo = new PrefetchInfo(adLoadParams, null, dspName);
        savePrefetchInfo(adLoadParams.getAdPositionId(), prefetchInfo);
    }

    /**
     * Same as saveCpmPrefetchInfo, except that the PrefetchInfo holds the parsed ad data and a
     * null dsp name.
     */
    public static void saveMtDspPrefetchInfo(SyncLoadParams adLoadParams, final AdDataBean dataBean) {
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "saveMtDspPrefetchInfo  adLoadParams = " + adLoadParams);
        }

        if (adLoadParams == null) {
            return;
        }
        if (DEBUG) {
            Logger2.d("AdsPrefetchCache", "saveMtDspPrefetchInfo adPositionId = " + adLoadParams.getAdPositionId() + " getAdIdxBean = " + adLoadParams.getAdIdxBean() + " adId = " + adLoadParams.getAdId() + " ideaId = " + adLoadParams.getAdIdeaId());
        }
        PrefetchInfo prefetchInfo = new PrefetchInfo(adLoadParams, dataBean, null);
        savePrefetchInfo(adLoadParams.getAdPositionId(), prefetchInfo);
    }
}
