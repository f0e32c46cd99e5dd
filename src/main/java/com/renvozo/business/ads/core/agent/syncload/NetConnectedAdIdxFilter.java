/*
 * Accepts any non-null index entry whose begin time has passed and that lies in a usable segment,
 * without the request and fallback checks that FallbackAdIdxFilter adds.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;

import logging.Logger2;

public class NetConnectedAdIdxFilter extends AbsAdIdxFilter {

    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    public boolean match(AdIdxBean adIdx) {
        if (DEBUG) Logger2.d("NetConnectedAdIdxFilter", "match adIdx=" + adIdx);

        if (adIdx == null) {
            return false;
        }
        boolean afterBeginTime = adIdx.afterBeginTime();
        boolean inUsageSegments = adIdx.inUsableSegments();
        return afterBeginTime && inUsageSegments;
    }
}
