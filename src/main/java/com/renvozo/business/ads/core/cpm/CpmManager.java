package com.renvozo.business.ads.core.cpm;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The CPM loads of the ad positions that run ahead of showing (prefetch and async requests), one agent per position, and the cache agents made from them. */
public class CpmManager extends AbsCpmManager {
    private static final CpmManager INSTANCE = new CpmManager();
    private final Map<String, CpmCacheAgent> cacheAgents = new ConcurrentHashMap<>();

    public static CpmManager getInstance() {
        return INSTANCE;
    }

    public boolean isRequesting(String adPositionId) {
        return isRunning(adPositionId);
    }

    public boolean isLoading(String adPositionId) {
        return isRunning(adPositionId);
    }

    public boolean hasCache(String adPositionId) {
        return isSuccess(adPositionId);
    }

    /** Starts a CPM load for the position with the ad index's DSPs. */
    public void request(String adPositionId, SyncLoadParams params, double timeout, int maxScheduleCount,
            List<AdIdxBean.PriorityBean> priorityList, ICpmListener listener) {
        CpmAgent agent = CpmAgent.getCpmAgent(adPositionId, params, timeout, maxScheduleCount, priorityList, false,
                null, null, listener);
        if (agent != null) {
            agentMap.put(adPositionId, agent);
            agent.loadCpm();
        }
    }

    /** Starts a preload of the position's DSPs, kept until it is shown or cleared. */
    public void prefetch(String adPositionId, SyncLoadParams params, double timeout, int maxScheduleCount,
            List<AdIdxBean.PriorityBean> priorityList, ICpmListener listener) {
        CpmAgent agent = CpmAgent.getPrefetchAgent(adPositionId, params, timeout, maxScheduleCount, priorityList, listener);
        if (agent != null) {
            agentMap.put(adPositionId, agent);
            agent.prefetchCpm();
        }
    }

    public CpmAgent getAgent(String adPositionId) {
        return adPositionId == null ? null : agentMap.get(adPositionId);
    }

    /** Makes the cache agent that shows the position's preloaded ad (hit of the given type), kept under the key. */
    public void showCpmCache(String cacheKey, SyncLoadParams params, String dspName, int hitType,
            MtbClickCallback clickCallback, ICpmListener listener) {
        CpmCacheAgent agent = CpmCacheAgent.create(params.getAdPositionId(), params, true, 1, dspName, clickCallback, listener);
        cacheAgents.put(cacheKey, agent);
    }

    public CpmCacheAgent getCpmCacheAgent(String cacheKey) {
        return cacheKey == null ? null : cacheAgents.get(cacheKey);
    }

    /** Cancels and forgets the position's load and its cache agents. */
    public void clearCache(String adPositionId) {
        cancel(adPositionId);
        remove(adPositionId);
        for (Map.Entry<String, CpmCacheAgent> entry : cacheAgents.entrySet()) {
            if (adPositionId != null && adPositionId.equals(entry.getValue().getAdPositionId())) {
                cacheAgents.remove(entry.getKey());
            }
        }
    }
}
