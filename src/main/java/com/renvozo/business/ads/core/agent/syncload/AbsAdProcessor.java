/*
 * Shared base for sync-load processors that serve an ad from locally stored data. Given a chosen
 * index entry, it looks up the stored ad record, parses its JSON into an AdDataBean and reports
 * the data as loaded. It then has MaterialCacheUtils download or confirm the ad's materials and
 * passes the outcome to the session callback. The request parameters, index filter and both
 * callbacks are fixed at construction; subclasses pick entries with mAdIdxFilter and call
 * returnCacheAdData2 or returnCacheAdDataDsp2. onAdDataLoadSuccess2 must run before the download,
 * because the download listener reads the dsp name and report info it stores on the parameters.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import asyncload.AsyncLoadManager;
import app.ads.cache.CacheListener;
import app.ads.cache.MaterialCacheUtils;
import app.ad.data.AdData;
import app.ad.data.AdDataManager;
import leak.LeakData;
import leak.LeakManager;
import utils.GsonUtils;
import logging.Logger2;

/* package */
abstract class AbsAdProcessor implements AdProcessor {
    
    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Parameters of the current request. Subclasses pass them into the helper methods, which
     * record the chosen index entry, ad and idea ids, data type, report info and dsp name on them.
     */
    protected SyncLoadParams mParams;
    /**
     * Filter that subclasses hand to the index cache to choose candidate entries;
     * FallbackAdProcessor supplies a FallbackAdIdxFilter.
     */
    protected AdIdxFilter mAdIdxFilter;
    /**
     * Receives data-loaded, load-success and load-failure events. It may be null, and every call
     * site here checks for that before using it.
     */
    protected SyncLoadSessionCallback mSessionCallback = null;
    protected MtbClickCallback mClickCallback = null;


    /**
     * The four collaborators are stored as given. params must be non-null for fetchAsyncLoad,
     * which reads it without a check.
     */
    public AbsAdProcessor(final SyncLoadParams params, final AdIdxFilter adIdxFilter, final SyncLoadSessionCallback sessionCallback, MtbClickCallback clickCallback) {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "AbsAdProcessor()");
        }
        mParams = params;
        mAdIdxFilter = adIdxFilter;
        this.mSessionCallback = sessionCallback;
        this.mClickCallback = clickCallback;
    }

    /**
     * Requests the next asynchronous load for the position unless the current request is itself a
     * prefetch, so a prefetch never starts another fetch from here. It reads the field mParams,
     * not the params object the helper methods were given.
     */
    protected void fetchAsyncLoad() {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "fetchAsyncLoad() mParams = " + mParams);
        }
        if (!mParams.isPrefetch()) {
            AsyncLoadManager.fetchAsyncLoad2(mParams.getAdPositionId());
        }
    }

    /**
     * Handles ad data that has been found and parsed. It tells the session callback first, then
     * stores the data's report info and, when present, its ad_network_id as dsp name, and logs a
     * pre-impression. It works on its argument, not the field of the same name. With report_info
     * null, the stored report info becomes null, the dsp name keeps its old value, and later
     * material reports use an empty sale type.
     */
    protected void onAdDataLoadSuccess2(SyncLoadParams mParams, final AdDataBean adData) {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "onAdDataLoadSuccess() mParams = " + mParams + " adData = " + adData + " mSessionCallback = " + mSessionCallback);
        }

        // This runs before the report info is stored, so the callback sees the parameters without
        // this data's report info or dsp name.
        if (mSessionCallback != null) {
            mSessionCallback.onAdDataLoadSuccess(mParams, adData);
        }
        // 保存 ImpressionInfo 信息
        mParams.setReportInfoBean(adData.report_info);
        if (adData.report_info != null) {
            mParams.setDspName(adData.report_info.ad_network_id);
        }
        // 数据下下来，就上报预曝
        AdAnalytics.logAdPreImpression2(mParams);
    }

    /**
     * fetchAsyncLoad runs first, then the given callback, which may be null, gets onLoadFailed.
     * The download listeners pass isAdDataFailure false because data existed but its materials
     * failed; FallbackAdProcessor passes true with 71009 when no entry was taken.
     */
    protected void onAdLoadFailed2(SyncLoadParams mParams, final SyncLoadSessionCallback callback, boolean isAdDataFailure, final int errorCode) {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "onAdLoadFailed() called with: adLoadParams = [" + mParams + "], callback = [" + callback + "], isAdDataFailure = [" + isAdDataFailure + "], errorCode = [" + errorCode + "]");
        }
        fetchAsyncLoad();
        if (callback != null) {
            callback.onLoadFailed(mParams, isAdDataFailure, errorCode);
        }
    }

    /**
     * Forwards a completed load to the given callback if it is non-null. Unlike the failure path
     * it does not call fetchAsyncLoad, so the download listeners call that themselves right after.
     */
    protected void onAdLoadSuccess(SyncLoadParams mParams, AdDataBean adData, SyncLoadSessionCallback sessionCallback) {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "onAdLoadSuccess() mParams = " + this.mParams);
        }

        if (sessionCallback != null) {
            sessionCallback.onAdLoadSuccess(mParams, adData);
        }
    }

    /**
     * Serves one index entry from stored data and returns whether it was taken. It returns false
     * when either argument is null, when no record exists for the entry's position, ad and idea
     * ids, or when the record does not parse. It returns true once the data has parsed:
     * immediately if isGetAdData is set, otherwise right after the material download is started,
     * whose listener later reports the outcome to the session callback.
     */
    protected boolean returnCacheAdData2(final SyncLoadParams adLoadParams, final AdIdxBean adIdx) {
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "returnCacheAdData() called with: adLoadParams = [" + adLoadParams + "], adIdx = [" + adIdx + "]");
        }
        if (adLoadParams == null || adIdx == null) {
            if (DEBUG) {
                Logger2.d("AbsAdProcessor", "returnCacheAdData adLoadParams =" + adLoadParams + "adLoadParams == null || adIdx == null ");
            }
            return false;
        }
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "returnCacheAdData() adLoadParams = " + adLoadParams + " adIdx = " + adIdx);
        }

        // These are recorded before the lookup, so every callback and report that receives these
        // parameters carries this entry. They stay set even when the method then returns false.
        adLoadParams.setAdIdxBean(adIdx);
        adLoadParams.setAdId(adIdx.ad_id);
        adLoadParams.setAdIdeaId(adIdx.idea_id);
        AdData adData = AdDataManager.getAdData(adIdx.position_id, adIdx.ad_id, adIdx.idea_id);

        if (adData != null) {
            if (DEBUG) {
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "return_cache_ad_data_start", GlobalAdConfig.getApplication().getString(R.string.sync_load_start)));
            }
            // 区分补量(随机)或者同步的数据类型
            if (!"cache_prefetch".equals(adLoadParams.getAdLoadType())) {
                // Example: a request with isSupplyQuantity true gets data type 4 and any other
                // gets 2. A cache_prefetch load keeps the data type it already had.
                adLoadParams.setDataType(adLoadParams.isSupplyQuantity() ? 4 : 2);
            }

            // The stored record keeps the whole ad data as JSON in its material URL field. A null
            // parse result makes the method return false without calling any callback.
            AdDataBean dataBean = GsonUtils.fromJson(adData.getMaterialUrl(), AdDataBean.class);
            if (dataBean != null) {
                // This is called before the download so the dsp name and report info are present
                // when the listener builds its material report. The pre-impression is therefore
                // logged even if the download later fails.
                onAdDataLoadSuccess2(adLoadParams, dataBean);
                // When only the data is wanted, no materials are downloaded and the data-loaded
                // callback is the last event.
                if (adLoadParams.isGetAdData()) {
                    return true;
                }

                if (DEBUG) {
                    if (DEBUG)
                        Logger2.d("AbsAdProcessor", "returnCacheAdData() called with: adIdx.lru_bucket_id = [" + adIdx.lru_bucket_id + "]" + " adLoadParams = [" + adLoadParams + "], adIdx = [" + adIdx + "]");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "download_material_start", GlobalAdConfig.getApplication().getString(R.string.download_material_start)));
                }
                // Start of the timing window; it is reported together with the endTime the
                // listener receives.
                final long startTime = System.currentTimeMillis();
                MaterialCacheUtils.downloadAdMaterial(true, adIdx.position_id, adIdx, dataBean, false,
                        adIdx.lru_bucket_id,
                        new CacheListener() {
                            @Override
                            public void onError(int errorCode, long endTime) {
                                if (DEBUG) {
                                    Logger2.d("AbsAdProcessor", "onCacheFailed() called with: errorCode = [" + errorCode + "], endTime = [" + endTime + "]");
                                }
                                AbsAdProcessor.this.onAdLoadFailed2(adLoadParams, mSessionCallback, false, errorCode);
                                AdAnalytics.logAdFailed2(adLoadParams, 31001);
                                String dspName = adLoadParams.getDspName();
                                // The sale type stays empty when onAdDataLoadSuccess2 stored no
                                // report info.
                                String saleType = "";
                                if (adLoadParams.getReportInfoBean() != null) {
                                    saleType = adLoadParams.getReportInfoBean().sale_type;
                                }
                                AdReporter.reportMaterial2(dspName,
                                        adLoadParams.getAdPositionId(), startTime, endTime, saleType, dataBean, 31001, 0, adLoadParams, null);
                            }

                            @Override
                            public void onSuccess(boolean isSuccessFromCache, long endTime) {
                                if (DEBUG) {
                                    Logger2.d("AbsAdProcessor", "onCacheSuccess() called with: isSuccessFromCache = [" + isSuccessFromCache + "], endTime = [" + endTime + "]");
                                }
                                if (DEBUG) {
                                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "download_material_end", GlobalAdConfig.getApplication().getString(R.string.download_material_end)));
                                }
                                AbsAdProcessor.this.onAdLoadSuccess(adLoadParams, dataBean, mSessionCallback);
                                AbsAdProcessor.this.fetchAsyncLoad();
                                String dspName = adLoadParams.getDspName();
                                String saleType = "";
                                if (adLoadParams.getReportInfoBean() != null) {
                                    saleType = adLoadParams.getReportInfoBean().sale_type;
                                }
                                AdReporter.reportMaterial2(dspName,
                                        adLoadParams.getAdPositionId(), startTime, endTime, saleType, dataBean, 30000, isSuccessFromCache ? 1 : 0, adLoadParams, null);

                            }
                        });

                // True here means the download was started, not that it succeeded.
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Variant of returnCacheAdData2 that returns a code. It returns 0 when the entry is served
     * (data only, or download started). It returns 1 when the entry needs all materials and they
     * are not cached, the record is missing or it does not parse; the same misses give 2 for other
     * entries. Example: need_load_all_materials 1 with checkAdData2 giving "0" returns 1 before
     * any lookup; need_load_all_materials 0 with no stored record returns 2.
     */
    protected int returnCacheAdDataDsp2(final SyncLoadParams adLoadParams, final AdIdxBean adIdx) {

        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "returnCacheAdDataDsp() called with: adLoadParams = [" + adLoadParams + "], adIdx = [" + adIdx + "]");
        }
        if (adLoadParams == null || adIdx == null) {
            if (DEBUG) {
                Logger2.d("AbsAdProcessor", "returnCacheAdData adLoadParams =" + adLoadParams + "adLoadParams == null || adIdx == null ");
            }
            // Null arguments give 2 even for an entry that would need all materials, since its
            // flag cannot be read.
            return 2;
        }
        if (DEBUG) {
            Logger2.d("AbsAdProcessor", "returnCacheAdData() adLoadParams = " + adLoadParams + " adIdx = " + adIdx);
        }

        adLoadParams.setAdIdxBean(adIdx);
        adLoadParams.setAdId(adIdx.ad_id);
        adLoadParams.setAdIdeaId(adIdx.idea_id);
        AdData adData;
        // 需要加载全部素材时失败返回 1，否则返回 2
        boolean needLoadAllMaterials = adIdx.need_load_all_materials == 1;
        // Only the value 1 turns on the cache check; any other value takes the plain lookup.
        if (needLoadAllMaterials) {
            // Checks that the record exists and its materials are cached under the entry's
            // lru_bucket_id. Any answer other than "1" returns 1 before the data type or report
            // info is touched.
            String checkAdData = AdCacheUtils.checkAdData2(adIdx.position_id, adIdx.ad_id, adIdx.idea_id, adIdx.lru_bucket_id);
            if (DEBUG) {
                Logger2.d("AbsAdProcessor", "returnCacheAdDataDsp() called with: checkAdData = [" + checkAdData + "]");
            }
            if ("1".equals(checkAdData)) {
                adData = AdDataManager.getAdData(adIdx.position_id, adIdx.ad_id, adIdx.idea_id);
            } else {
                return 1;
            }
        } else {
            adData = AdDataManager.getAdData(adIdx.position_id, adIdx.ad_id, adIdx.idea_id);
        }
        if (adData != null) {
            if (DEBUG) {
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "return_cache_ad_data_start", GlobalAdConfig.getApplication().getString(R.string.sync_load_start)));
            }
            // 区分补量(随机)或者同步的数据类型
            if (!"cache_prefetch".equals(adLoadParams.getAdLoadType())) {
                adLoadParams.setDataType(adLoadParams.isSupplyQuantity() ? 4 : 2);
            }

            AdDataBean dataBean = GsonUtils.fromJson(adData.getMaterialUrl(), AdDataBean.class);
            if (dataBean != null) {
                // As in returnCacheAdData2, this must come before the download so the listener's
                // material report has the dsp name and sale type.
                onAdDataLoadSuccess2(adLoadParams, dataBean);
                if (adLoadParams.isGetAdData()) {
                    return 0;
                }
                if (needLoadAllMaterials && DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "return_cache_ad_data_end", GlobalAdConfig.getApplication().getString(R.string.sync_load_end)));
                }
                if (DEBUG) {
                    if (DEBUG) {
                        Logger2.d("AbsAdProcessor", "returnCacheAdData() called with: adIdx.lru_bucket_id = [" + adIdx.lru_bucket_id + "]" + " adLoadParams = [" + adLoadParams + "], adIdx = [" + adIdx + "]");
                    }
                }
                if (!needLoadAllMaterials && DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "download_material_start", GlobalAdConfig.getApplication().getString(R.string.download_material_start)));
                }

                final long startTime = System.currentTimeMillis();
                // The download runs even after the all-materials check passed; the report's
                // from-cache flag records whether the listener saw a cache hit.
                MaterialCacheUtils.downloadAdMaterial(true, adIdx.position_id, adIdx, dataBean, false,
                        adIdx.lru_bucket_id,
                        new CacheListener() {
                            @Override
                            public void onError(int errorCode, long endTime) {
                                if (DEBUG) {
                                    Logger2.d("AbsAdProcessor", "onCacheFailed() called with: errorCode = [" + errorCode + "], endTime = [" + endTime + "]");
                                }
                                AbsAdProcessor.this.onAdLoadFailed2(adLoadParams, mSessionCallback, false, errorCode);
                                AdAnalytics.logAdFailed2(adLoadParams, 31001);
                                String dspName = adLoadParams.getDspName();
                                String saleType = "";
                                if (adLoadParams.getReportInfoBean() != null) {
                                    saleType = adLoadParams.getReportInfoBean().sale_type;
                                }
                                AdReporter.reportMaterial2(dspName,
                                        adLoadParams.getAdPositionId(), startTime, endTime, saleType, dataBean, 31001, 0, adLoadParams, null);
                            }

                            @Override
                            public void onSuccess(boolean isSuccessFromCache, long endTime) {
                                if (DEBUG) {
                                    Logger2.d("AbsAdProcessor", "onCacheSuccess() called with: isSuccessFromCache = [" + isSuccessFromCache + "], endTime = [" + endTime + "]");
                                }
                                if (DEBUG) {
                                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), adLoadParams.getAdPositionId(), "download_material_end", GlobalAdConfig.getApplication().getString(R.string.download_material_end)));
                                }

                                AbsAdProcessor.this.onAdLoadSuccess(adLoadParams, dataBean, mSessionCallback);
                                AbsAdProcessor.this.fetchAsyncLoad();
                                String dspName = adLoadParams.getDspName();
                                String saleType = "";
                                if (adLoadParams.getReportInfoBean() != null) {
                                    saleType = adLoadParams.getReportInfoBean().sale_type;
                                }
                                AdReporter.reportMaterial2(dspName,
                                        adLoadParams.getAdPositionId(), startTime, endTime, saleType, dataBean, 30000, isSuccessFromCache ? 1 : 0, adLoadParams, null);
                            }
                        });

                // 0 means the download was started; its outcome reaches the session callback only
                // through the listener.
                return 0;
            } else {
                return needLoadAllMaterials ? 1 : 2;
            }
        } else {
            return needLoadAllMaterials ? 1 : 2;
        }
    }

}
