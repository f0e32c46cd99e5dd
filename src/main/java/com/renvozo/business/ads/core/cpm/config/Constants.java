package com.renvozo.business.ads.core.cpm.config;

/** Names of the CPM states (for logs) and the message codes the dispatchers send. */
public final class Constants {
    /** States of one DSP schedule: index = DspSchedule state. */
    public static final String[] STATE = {"INIT", "RUNNING", "SUCCESS", "FAILED", "TIMEOUT"};

    /** States of a CpmAgent: index = its agent state. */
    public static final String[] CPM_AGENT_STATE = {"IDLE", "LOADING", "DATA_SUCCESS", "NET_SUCCESS", "NET_FAILED", "CANCELED"};

    /** Codes NetworkDispatcher sends: new round, timeout, network success, failure, CPM success, CPM failure, data success. */
    public static final Integer[] NETWORK_MESSAGES = {0, 1, 2, 3, 4, 5, 6};

    /** Codes RenderDispatcher sends: render, render success, render failure, render failed after network. */
    public static final Integer[] RENDER_MESSAGES = {0, 3, 4, 5};

    private Constants() {
    }
}
