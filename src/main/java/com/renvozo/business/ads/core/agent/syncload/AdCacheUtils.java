/*
 * Tells whether a stored ad record exists and whether its materials are already cached, answering
 * with the string "1" or "0", which returnCacheAdDataDsp2 compares against.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdDataBean;

import app.ads.cache.MaterialCacheUtils;
import app.ad.data.AdData;
import app.ad.data.AdDataManager;
import utils.GsonUtils;
import logging.Logger2;

public class AdCacheUtils {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Looks up the record by position, ad and idea id, parses its material string as JSON, and
     * asks MaterialCacheUtils whether those resources are cached under orderId. Callers here pass
     * the entry's lru_bucket_id as orderId. A missing record gives "0" without any cache check.
     */
    public static String checkAdData2(String adPositionId, String adId, String adIdeaId, String orderId) {
        if (DEBUG) {
            Logger2.d("AdCacheUtils", "checkAdData() called with: adPositionId = [" + adPositionId + "], adId = [" + adId + "], adIdeaId = [" + adIdeaId + "], orderId = [" + orderId + "]");
        }
        AdData adData = AdDataManager.getAdData(adPositionId, adId, adIdeaId);
        if (adData != null) {
            AdDataBean adDataBean = GsonUtils.fromJson(adData.getMaterialUrl(), AdDataBean.class);
            boolean isCache = MaterialCacheUtils.isResourcesCached2(adDataBean, orderId);
            if (DEBUG) {
                Logger2.d("AdCacheUtils", "checkAdData() called with: adPositionId = [" + adPositionId + "], adId = [" + adId + "], adIdeaId = [" + adIdeaId + "] isCache = " + isCache);
            }
            return isCache ? "1" : "0";
        } else {
            if (DEBUG) {
                Logger2.d("AdCacheUtils", "checkAdData() called with return FALSE adPositionId = [" + adPositionId + "], adId = [" + adId + "], adIdeaId = [" + adIdeaId + "]");
            }
            return "0";
        }
    }

}
