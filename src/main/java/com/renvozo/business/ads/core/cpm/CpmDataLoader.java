/*
 * Starts a CPM load for a position and keeps its agent in the inherited agentMap, keyed by
 * position id, so the data can be rendered later.
 */
package com.renvozo.business.ads.core.cpm;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import java.util.List;

/** Loads the data of a position's DSPs without a layout to render into (the caller renders later). */
public class CpmDataLoader extends AbsCpmManager {
    private static final CpmDataLoader INSTANCE = new CpmDataLoader();

    public static CpmDataLoader getInstance() {
        return INSTANCE;
    }

    public void load(String adPositionId, SyncLoadParams params, double timeout, int maxScheduleCount,
            List<AdIdxBean.PriorityBean> priorityList, MtbClickCallback clickCallback, ICpmListener listener) {
        // Same call as CpmManager.request, except that the click callback is passed through; when
        // getCpmAgent returns null, nothing is stored and no load starts.
        CpmAgent agent = CpmAgent.getCpmAgent(adPositionId, params, timeout, maxScheduleCount, priorityList, false,
                null, clickCallback, listener);
        if (agent != null) {
            // The agent is stored before loadCpm, so it can be found by id while it loads; a new
            // load for the same id replaces the map entry.
            agentMap.put(adPositionId, agent);
            agent.loadCpm();
        }
    }
}
