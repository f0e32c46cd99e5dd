/*
 * Keeps one CpmAgent per ad position id in a concurrent map and forwards cancel, running and
 * success queries to the agent for that id. An id with no agent is treated as nothing to do:
 * cancel only logs, and both queries return false. remove drops the map entry without cancelling
 * or destroying the agent, so a caller that needs the agent stopped must call cancel before
 * remove.
 */
package com.renvozo.business.ads.core.cpm;

import android.text.TextUtils;

import logging.Logger2;

import java.util.concurrent.ConcurrentHashMap;

class AbsCpmManager {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Keyed by ad position id. ConcurrentHashMap does not accept null keys, so cancel, isSuccess
     * and remove need a non-null id; only isRunning screens out null and empty ids first.
     */
    protected ConcurrentHashMap<String, CpmAgent> agentMap = new ConcurrentHashMap<>();

    public void cancel(String adPositionId) {
        CpmAgent agent = agentMap.get(adPositionId);
        if (agent != null) {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] cancel() for adPositionId = " + adPositionId);
            }
            agent.cancel();
        } else {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] cancel() NO CpmAgent for adPositionId = " + adPositionId);
            }
        }
    }

    public boolean isRunning(String adPositionId) {
        if (TextUtils.isEmpty(adPositionId)) return false;
        CpmAgent agent = agentMap.get(adPositionId);
        if (agent != null) {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] isRunning() for adPositionId = " + adPositionId);
            }
            return agent.isRunning();
        } else {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] isRunning() NO CpmAgent for adPositionId = " + adPositionId);
            }
            return false;
        }
    }

    public boolean isSuccess(String adPositionId) {
        CpmAgent agent = agentMap.get(adPositionId);
        if (agent != null) {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] isSuccess() for adPositionId = " + adPositionId);
            }
            return agent.isSuccess();
        } else {
            if (DEBUG) {
                Logger2.log("AbsCpmManager", "[CPMTest] isSuccess() NO CpmAgent for adPositionId = " + adPositionId);
            }
            return false;
        }
    }

    public void remove(String adPositionId) {
        if (DEBUG) {
            Logger2.log("AbsCpmManager", "remove() called with: adPositionId = [" + adPositionId + "]");
        }
        agentMap.remove(adPositionId);
    }

}
