/*
 * Accepts a non-null index entry only when isRequest is false, isFallback is true, its begin time
 * has passed and it lies in a usable segment; FallbackAdProcessor uses it to pick candidates.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;

import logging.Logger2;

public class FallbackAdIdxFilter extends AbsAdIdxFilter {

    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    public boolean match(AdIdxBean adIdx) {
        if (DEBUG) Logger2.d("FallbackAdIdxFilter", "match adIdx=" + adIdx);

        if (adIdx == null) {
            return false;
        }
        boolean beforeRequest = adIdx.isRequest();
        boolean afterFallback = adIdx.isFallback();
        boolean afterBeginTime = adIdx.afterBeginTime();
        boolean inUsageSegments = adIdx.inUsableSegments();
        return !beforeRequest && afterFallback && afterBeginTime && inUsageSegments;
    }
}
