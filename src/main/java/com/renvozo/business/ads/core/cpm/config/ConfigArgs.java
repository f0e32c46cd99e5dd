/*
 * Immutable settings for one DSP: the load params, the request, the DSP class name and display
 * name, and a timeout and a cache time held as doubles. ConfigInfo.Builder wraps each of these
 * into a Config, which hands the two times out as long values.
 */
package com.renvozo.business.ads.core.cpm.config;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;

/** One DSP of a CPM round as the ad index gives it: its request, class, name, timeout and cache time. */
public class ConfigArgs {
    private final SyncLoadParams syncLoadParams;
    /**
     * A double; Config.getTimeout drops any fraction instead of rounding it.
     */
    private final double maxTimeOut;
    private final double cacheTime;
    private final DspRequest request;
    private final String dspClassName;
    private final String dspName;

    public ConfigArgs(SyncLoadParams syncLoadParams, double maxTimeOut, double cacheTime, DspRequest request,
            String dspClassName, String dspName) {
        this.syncLoadParams = syncLoadParams;
        this.maxTimeOut = maxTimeOut;
        this.cacheTime = cacheTime;
        this.request = request;
        this.dspClassName = dspClassName;
        this.dspName = dspName;
    }

    public SyncLoadParams getSyncLoadParams() {
        return syncLoadParams;
    }

    public double getMaxTimeOut() {
        return maxTimeOut;
    }

    public double getCacheTime() {
        return cacheTime;
    }

    public DspRequest getRequest() {
        return request;
    }

    public String getDspClassName() {
        return dspClassName;
    }

    public String getDspName() {
        return dspName;
    }

    @Override
    public String toString() {
        // Leaves out the params and the request, so a log line carries only the names and the two
        // times.
        return "ConfigArgs{dspName=" + dspName + ", dspClassName=" + dspClassName + ", maxTimeOut=" + maxTimeOut
                + ", cacheTime=" + cacheTime + "}";
    }
}
