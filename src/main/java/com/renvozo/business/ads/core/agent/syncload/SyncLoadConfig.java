/*
 * Holds the settings for synchronously loading one ad position: prefetch and from-cache flags,
 * retry count, limit, priority, per-load timeout and dsp name. Values are fixed by the
 * constructors and read through getters; only the click callback is set afterwards.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.callback.MtbClickCallback;

import logging.Logger2;

public class SyncLoadConfig {
    private static final boolean DEBUG = Logger2.DEBUG;
    private String positionId;
    private boolean prefetch;
    private boolean fromCache;
    private int retryCount;
    /**
     * Declared final, so the limit cannot change after construction.
     */
    private final int limit;
    private int priority;
    private String dspName;
    /**
     * Set only through setClickCallback; neither constructor takes it.
     */
    private MtbClickCallback clickCallback;
    /**
     * Starts true for every instance; neither constructor takes a value for it.
     */
    private boolean enabled = true;
    private int timeout;//单次同步的超时时间

    public SyncLoadConfig(String positionId, boolean prefetch, boolean fromCache, int retryCount, int limit, int priority, int timeout) {
        // The shorter form sets dspName to the empty string rather than null.
        this(positionId, prefetch, fromCache, retryCount, limit, priority, timeout, "");
    }

    public SyncLoadConfig(String positionId, boolean prefetch, boolean fromCache, int retryCount, int limit, int priority, int timeout, String dspName) {
        this.positionId = positionId;
        this.prefetch = prefetch;
        this.fromCache = fromCache;
        this.retryCount = retryCount;
        this.limit = limit;
        this.priority = priority;
        this.dspName = dspName;
        this.timeout = timeout;

    }

    public int getLimit() {
        return limit;
    }

    public String getPositionId() {
        return positionId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getDspName() {
        return dspName;
    }

    public int getPriority() {
        return priority;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setClickCallback(MtbClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
