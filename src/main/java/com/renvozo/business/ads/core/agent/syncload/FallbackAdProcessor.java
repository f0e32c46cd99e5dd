/*
 * Serves a request from fallback entries in the local index. It tags the request with pathway
 * "300", takes entries matching FallbackAdIdxFilter one at a time from AdIdxCache, and hands each
 * non-expired one to returnCacheAdData2 until one is taken. If none is taken, it reports a data
 * failure with code 71009.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.utils.AdIdxCache;

import logging.Logger2;

public class FallbackAdProcessor extends AbsAdProcessor {

    private static final boolean DEBUG9 = Logger2.DEBUG;

    public FallbackAdProcessor(SyncLoadParams adLoadParams, SyncLoadSessionCallback callback, MtbClickCallback clickCallback) {
        super(adLoadParams, new FallbackAdIdxFilter(), callback, clickCallback);
        if (DEBUG9) Logger2.d("FallbackAdProcessor", "FallbackAdProcessor()");
    }

    @Override
    public void process() {
        if (DEBUG9) {
            Logger2.d("FallbackAdProcessor", "go");
        }

        mParams.setAdPathway("300");

        while (true) {
            // pop2 is asked for the next candidate for this position and data type on each pass.
            // The loop ends only when it returns null or an entry is taken.
            AdIdxBean fallbackAdIdx = AdIdxCache.pop2(mAdIdxFilter, mParams.getAdPositionId(), mParams.getGetAdDataType());
            if (fallbackAdIdx == null) {
                break;
            }
            // Expired entries are skipped without any lookup. A taken entry ends process, and the
            // outcome arrives later through the download listener or, with isGetAdData set,
            // through the data-loaded callback.
            if (!fallbackAdIdx.isExpired() && returnCacheAdData2(mParams, fallbackAdIdx)) {
                if (DEBUG9) {
                    Logger2.d("FallbackAdProcessor", "!fallbackAdIdx.isExpired() && returnCacheAdData(mParams, fallbackAdIdx)");
                }
                return;
            } else {
                if (DEBUG9) {
                    Logger2.d("FallbackAdProcessor", "!(!fallbackAdIdx.isExpired() && returnCacheAdData(mParams, fallbackAdIdx))");
                }
            }
        }

        if (DEBUG9) {
            Logger2.d("FallbackAdProcessor", "fallbackAdIdx == null");
        }

        onAdLoadFailed2(mParams, mSessionCallback, true, 71009);
    }
}
