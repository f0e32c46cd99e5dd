/*
 * Wraps one position's preloaded CPM result so it can be displayed. create builds the agent and
 * registers it in CpmCacheManager under the position id. display looks up the live agent in
 * CpmManager and, if that load succeeded, hands it the render and the listener. release drops the
 * held references and unregisters the agent. The agent keeps no ad data of its own, so display
 * works only while CpmManager still holds a successful agent for the same position.
 */
package com.renvozo.business.ads.core.cpm;

import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.dsp.DspRender;

/** Shows a position's preloaded CPM ad (the successful prefetch agent of CpmManager) in a render. */
public class CpmCacheAgent {
    private final String adPositionId;
    private final String dspName;
    private final boolean isCache;
    private final int cacheCount;
    private SyncLoadParams params;
    private MtbClickCallback clickCallback;
    private ICpmListener listener;
    /**
     * Set when the object is constructed, so it marks when create ran, not when the ad data
     * arrived.
     */
    private final long createdAt = System.currentTimeMillis();

    private CpmCacheAgent(String adPositionId, SyncLoadParams params, boolean isCache, int cacheCount, String dspName,
            MtbClickCallback clickCallback, ICpmListener listener) {
        this.adPositionId = adPositionId;
        this.params = params;
        this.isCache = isCache;
        this.cacheCount = cacheCount;
        this.dspName = dspName;
        this.clickCallback = clickCallback;
        this.listener = listener;
    }

    public static CpmCacheAgent create(String adPositionId, SyncLoadParams params, boolean isCache, int cacheCount,
            String dspName, MtbClickCallback clickCallback, ICpmListener listener) {
        CpmCacheAgent agent = new CpmCacheAgent(adPositionId, params, isCache, cacheCount, dspName, clickCallback, listener);
        // Registration is keyed by position id, so a second create for the same position replaces
        // the first agent in CpmCacheManager.
        CpmCacheManager.getInstance().putCacheAgent(adPositionId, agent);
        return agent;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public String getDspName() {
        return dspName;
    }

    /** When the ad was cached, in epoch milliseconds. */
    public long getCreatedAt() {
        return createdAt;
    }

    /** Renders the preloaded ad when the position's prefetch succeeded; otherwise the display fails. */
    public void display(DspRender render, DisplayCallback callback) {
        CpmAgent agent = CpmManager.getInstance().getAgent(adPositionId);
        // A missing render, a missing live agent, or a load that did not succeed all fail the same
        // way; the listener hears the failure before the callback does.
        if (render == null || agent == null || !agent.isSuccess()) {
            if (listener != null) {
                listener.onCpmRenderFailure();
            }
            if (callback != null) {
                callback.onDisplayFailed();
            }
            return;
        }
        // The callback's success means only that the render was handed to the agent; the outcome
        // of the render itself comes later through the listener.
        agent.setDspRender(render, listener);
        if (callback != null) {
            callback.onDisplaySuccess();
        }
    }

    public void release() {
        params = null;
        clickCallback = null;
        listener = null;
        // Removes whichever agent is registered under this position id at the time of the call.
        CpmCacheManager.getInstance().removeCacheAgent(adPositionId);
    }
}
