/*
 * Tries cached ad index entries for one position, one after another. Each entry that
 * AdIdxCache.pop2 returns under NetDisconnectionAdIdxFilter is served if it is unexpired and
 * returnCacheAdData2 succeeds. Otherwise pop2 is called again. When pop2 gives null, a failure
 * with code 21002 is reported.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.utils.AdIdxCache;

import com.renvozo.debug.Logger;

/**
 * 在无网络情况下从缓存获取广告数据
 */

public class NetDisconnectionAdProcessor extends AbsAdProcessor {
    private static final boolean DEBUG = Logger.DEBUG;

    public NetDisconnectionAdProcessor(SyncLoadParams params, SyncLoadSessionCallback sessionCallback, MtbClickCallback clickCallback) {
        super(params, new NetDisconnectionAdIdxFilter(), sessionCallback, clickCallback);
        if (DEBUG) Logger.log("NetDisconnectionAdProcessor","NetDisconnectionAdProcessor");
    }

    @Override
    public void process() {
        if (DEBUG) Logger.log("NetDisconnectionAdProcessor","go");
        // The pathway is set before the loop, so it is already on mParams whether an entry is
        // served or a failure is reported.
        mParams.setAdPathway("400");
        while (true) {
            AdIdxBean adIdx = AdIdxCache.pop2(mAdIdxFilter, mParams.getAdPositionId(), mParams.getGetAdDataType());
            if (adIdx == null) {

                if (DEBUG) {
                    Logger.log("NetDisconnectionAdProcessor","NetDisconnectionAdProcessor adIdx == null");
                }
                // Failure is reported once, and only when no entry was served.
                onAdLoadFailed2(mParams, mSessionCallback, true, 21002);
                break;
            }
            // The short-circuit keeps returnCacheAdData2 from being called for expired entries. An
            // expired or unreturnable entry falls through, and the loop asks pop2 for another.
            if (!adIdx.isExpired() && returnCacheAdData2(mParams, adIdx)) {
                if (DEBUG) {
                    Logger.log("NetDisconnectionAdProcessor","NetDisconnectionAdProcessor !adIdx.isExpired() && returnCacheAdData(mParams, adIdx)");
                }
                break;
            }
            if (DEBUG) {
                Logger.log("NetDisconnectionAdProcessor","NetDisconnectionAdProcessor adIdx.isExpired() = " + adIdx.isExpired());
            }
        }
    }
}
