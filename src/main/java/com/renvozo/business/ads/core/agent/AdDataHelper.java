/*
 * Entry point for fetching ad material: requestAd passes its source tag, ad data, callback and
 * sync-load session id unchanged to MaterialCacheUtils.downloadMaterial2, and results come back
 * through AdDataResultCallback.
 */
package com.renvozo.business.ads.core.agent;

import app.ads.cache.MaterialCacheUtils;

import com.renvozo.business.ads.core.bean.AdDataBean;

import logging.Logger2;

public final class AdDataHelper {

    private static final boolean DEBUG = Logger2.DEBUG;

    public interface AdDataResultCallback {
        /**
         * Success reports whether the result came from cache, while failure carries an int reason
         * instead.
         */
        void onLoadSuccess(final String from, AdDataBean adDataBean, final boolean fromCache, long costTime);

        void onLoadFailed(String from, AdDataBean adDataBean, int reason, long costTime);
    }

    /**
     * 下载并缓存广告物料
     *
     * @param adDataBean 广告物料群
     * @param callback   结果回调
     */
    public static void requestAd(final String from, AdDataBean adDataBean, AdDataResultCallback callback, String syncLoadSessionId) {
        MaterialCacheUtils.downloadMaterial2(from, adDataBean, callback, syncLoadSessionId);
    }

}
