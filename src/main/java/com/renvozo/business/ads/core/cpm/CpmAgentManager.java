package com.renvozo.business.ads.core.cpm;

/** The live CPM agents of the splash positions, handed from the start to the splash activity. */
public class CpmAgentManager extends AbsCpmManager {
    private static final CpmAgentManager INSTANCE = new CpmAgentManager();

    public static CpmAgentManager getInstance() {
        return INSTANCE;
    }

    public CpmAgent getAgent(String adPositionId) {
        return adPositionId == null ? null : agentMap.get(adPositionId);
    }

    public void removeAgent(String adPositionId) {
        remove(adPositionId);
    }
}
