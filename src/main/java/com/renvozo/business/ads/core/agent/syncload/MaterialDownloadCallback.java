/*
 * Receives the outcome of the material download started by FetchSyncLoadCallback and finishes the
 * load through the same processor and params. Both outcomes call fetchAsyncLoad on the processor
 * and then report the material result with the dsp name, start time, sale type and ad data saved
 * at download start.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.AdDataBean;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import app.ads.cache.CacheListener;
import leak.LeakData;
import leak.LeakManager;

class MaterialDownloadCallback implements CacheListener {

    final FetchSyncLoadCallback callback;

    final String dspName;

    final long startTime;

    final String saleType;

    final AdDataBean adData;

    MaterialDownloadCallback(final FetchSyncLoadCallback callback, final String dspName, final long startTime, final String saleType, final AdDataBean adData) {
        this.callback = callback;
        this.dspName = dspName;
        this.startTime = startTime;
        this.saleType = saleType;
        this.adData = adData;
    }

    @Override
    public void onSuccess(boolean localData, long downloadCost) {
        if (NetConnectedAdProcessor.DEBUG10) {
            String position_id = callback.params.getAdPositionId();
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "download_material_end",
                    GlobalAdConfig.getApplication().getString(R.string.download_material_end)));
        }
        callback.processor.onAdLoadSuccess(callback.params, adData, callback.processor.mSessionCallback);
        callback.processor.fetchAsyncLoad();
        AdReporter.reportMaterial2(dspName, callback.params.getAdPositionId(), startTime, downloadCost, saleType, adData,
                30000, localData ? 1 : 0, callback.params, null);
    }

    @Override
    public void onError(int errorCode, long downloadCost) {
        if (callback.processor.mSessionCallback != null) {
            callback.processor.mSessionCallback.onLoadFailed(callback.params, false, errorCode);
        }
        callback.processor.fetchAsyncLoad();
        AdAnalytics.logAdFailed2(callback.params, 31001);
        // 广告素材下载失败
        AdReporter.reportMaterial2(dspName, callback.params.getAdPositionId(), startTime, downloadCost, saleType, adData,
                31001, 0, callback.params, null);
    }
}
