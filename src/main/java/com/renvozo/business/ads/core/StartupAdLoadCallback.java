/*
 * Receives the outcome of a startup ad load and writes it into fields of the shared
 * StartupAdClient. The callbacks that carry a result end in onLoadTaskSuccess or onLoadTaskFail. A
 * plain ad result counts as a success only after its splash images load. A CPM load or a cache hit
 * succeeds at once and marks the load params with data type 1 or 2. If the client's taskFailSign
 * is set after the success call, a CPM load starts an async fetch and a cache hit reports a render
 * failure to its listener.
 */
package com.renvozo.business.ads.core;

import static com.renvozo.business.ads.core.StartupAdClient.DEBUG;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.CpmCacheAgent;
import com.renvozo.business.ads.core.cpm.CpmManager;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.utils.SplashImageHelper;

import asyncload.AsyncLoadManager;
import logging.Logger2;
import leak.LeakData;
import leak.LeakManager;
import app.settings.SettingsManager;
import recorder.ShowSuccessRecorder;

/**
 * Keeps no state of its own; every field it writes belongs to the client passed in.
 */
class StartupAdLoadCallback implements SyncLoadSessionCallback {
    private static final String TAG = "MtbStartupAdClient";

    final StartupAdClient client;

    StartupAdLoadCallback(StartupAdClient client) {
        this.client = client;
    }

    @Override
    public void onLoadFailed(SyncLoadParams adLoadParams, boolean isUseDspRender, int failCode) {
        if (DEBUG) {
            Logger2.i(TAG, "onLoadFailed() called with: adLoadParams = [" + adLoadParams + "], isAdDataFailure = [" + isUseDspRender + "], errorCode = [" + failCode + "]");
        }
        if (DEBUG) {
            Logger2.i(TAG, "onLoadFailed, dspName = " + client.startupDspName);
        }
        // The client learns of the failure before the ad-open check. The show-success flag is
        // cleared only when the position's ad is enabled, and null params are checked as an empty
        // position id.
        client.onLoadTaskFail();

        if (SettingsManager.isAdOpen(adLoadParams != null ? adLoadParams.getAdPositionId() : "")) {
            ShowSuccessRecorder.getInstance().setShowSuccess(false);
        }
    }

    @Override
    public void onAdDataLoadSuccess(SyncLoadParams adLoadParams, AdDataBean adData) {

    }

    @Override
    public void onAdLoadSuccess(SyncLoadParams adLoadParams, AdDataBean adData) {
        // These fields are set before the null check, so even an empty result replaces the
        // previous DSP name, ad data and params before the task fails.
        client.startupDspName = adLoadParams.getDspName();
        client.adDataBean = adData;
        client.adLoadParams = adLoadParams;
        if (DEBUG) {
            Logger2.i(TAG, "onAdLoadSuccess() called with: " + " dspName = " + client.startupDspName + " adLoadParams = [" + adLoadParams + "], adData = [" + adData + "]");
        }
        //如果没有广告数据，则加载失败
        if (adData == null || adData.render_info == null) {
            client.onLoadTaskFail();
            return;
        }
        if (DEBUG) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(),
                    "load_bitmaps", "预加载Acme广告图片开始"));
        }

        // Success waits until the splash images of the stored ad data are loaded, and an image
        // failure fails the whole task.
        SplashImageHelper.getInstance().loadImages(client.adDataBean, adLoadParams.getLruType(), new SplashImageHelper.SplashImageListener() {
            @Override
            public void onSuccess() {
                if (DEBUG) {
                    Logger2.i(TAG, "onSuccess() called");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), (client.adLoadParams != null ? client.adLoadParams.getAdPositionId() : ""),
                            "load_bitmaps", "预加载Acme广告图片结束(成功)"));
                }
                client.onLoadTaskSuccess();
            }

            @Override
            public void onFailure() {
                if (DEBUG) {
                    Logger2.i(TAG, "onFailure() called");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), (client.adLoadParams != null ? client.adLoadParams.getAdPositionId() : ""),
                            "load_bitmaps", "预加载Acme广告图片结束(失败)"));
                }
                client.onLoadTaskFail();
            }
        });
    }

    @Override
    public void onLoadCpmSuccess(SyncLoadParams adLoadParams, @Nullable CpmAgent cpmAgent, String dspName) {
        client.startupDspName = dspName;
        if (DEBUG) {
            Logger2.i(TAG, "onLoadCpmSuccess, dspName = " + dspName);
        }
        // Data type 1 marks this CPM-load path, and 2 marks the cache-hit path.
        adLoadParams.setDataType(1);
        client.adLoadParams = adLoadParams;

        client.onLoadTaskSuccess();

        // taskFailSign is read after onLoadTaskSuccess; if it is set and this was not a prefetch,
        // an async load for the same position starts.
        if (client.taskFailSign && !adLoadParams.isPrefetch()) {
            AsyncLoadManager.fetchAsyncLoad2(adLoadParams.getAdPositionId());
        }
    }

    @Override
    public void onStartToLoadNetAd(SyncLoadParams adLoadParams) {
    }

    @Override
    public void onCpmCacheHitSuccess(SyncLoadParams adLoadParams, int adPosition, String cpmCacheKey,
            String dspName, MtbClickCallback clickCallback, ICpmListener cpmListener) {
        if (DEBUG) {
            Logger2.i(TAG, "onCpmCacheHitSuccess, dspName = " + dspName);
        }
        // A cache hit carries no ad data bean, so that field and the live DSP name are cleared,
        // and the cache's DSP name is kept in its own field.
        adLoadParams.setDataType(2);
        client.adLoadParams = adLoadParams;
        client.startupCacheDspName = dspName;
        client.adDataBean = null;
        client.startupDspName = "";

        CpmManager.getInstance().showCpmCache(cpmCacheKey, adLoadParams, dspName, adPosition, clickCallback, cpmListener);
        //使用完清理缓存池
        CpmCacheAgent cacheSession = CpmManager.getInstance().getCpmCacheAgent(cpmCacheKey);
        if (cacheSession != null) {
            cacheSession.release();
        }

        client.onLoadTaskSuccess();
        // If the client flagged the task as failed, the cache's listener is told that rendering
        // failed.
        if (client.taskFailSign && cpmListener != null) {
            cpmListener.onCpmRenderFailure();
        }
    }

    @Override
    public void onCpmRenderFailed(SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger2.i(TAG, "onCpmRenderFailed, dspName = " + client.startupDspName);
        }
    }

    @Override
    public void onCustomAd(SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger2.i(TAG, "onCustomAd() called with: " + "不支持Acme定制" + " adLoadParams = [" + adLoadParams + "]");
        }
        // Custom ads are not supported here, so they end as a failed load.
        client.onLoadTaskFail();
    }
}
