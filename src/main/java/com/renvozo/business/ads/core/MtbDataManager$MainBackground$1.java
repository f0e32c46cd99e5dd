package com.renvozo.business.ads.core;

import asyncload.AsyncLoadManager;
import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.background.BackgroundExtendBean;
import com.renvozo.business.ads.core.bean.background.BackgroundRenderInfoBean;
import com.renvozo.business.ads.core.bean.background.BackgroundReportInfoBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.callback.backgroundcallback.MtbAdDataShowCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;

import com.renvozo.debug.Logger;

/**
 * 启动页背景广告数据的加载回调。
 *
 */
 final class MtbDataManager$MainBackground$1 implements SyncLoadSessionCallback {
     /**
      * A null callback is allowed. Results are then only logged, and the async load below still
      * runs.
      */
     final  MtbAdDataShowCallback  mtbAdDataShowCallback;
     /**
      * The position given when the session was set up. It keys reportInfoMap even if adLoadParams
      * reports a different id.
      */
     final  String  adPositionId;
     /**
      * When false, hotshot and oneshot are never set, whatever the pass-through type.
      */
     final  boolean  isHotshot;

     MtbDataManager$MainBackground$1(MtbAdDataShowCallback callback, String adPositionId, boolean isHotshot) {
         mtbAdDataShowCallback = callback;
         this.adPositionId = adPositionId;
         this.isHotshot = isHotshot;
     }

    @Override
    public void onStartToLoadNetAd(SyncLoadParams adLoadParams) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onStartToLoadNetAd adPositionId : " + adLoadParams.getAdPositionId());
        }
    }

    @Override
    public void onAdDataLoadSuccess(SyncLoadParams adLoadParams, AdDataBean adData) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: adLoadParams = [" + adLoadParams + "], adData = [" + adData + "]");
        }
        if (null != mtbAdDataShowCallback) {
            if (null != adData && adLoadParams != null) {
                //广告数据处理正常，在此回调广告数据
                BackgroundRenderInfoBean renderInfo = MtbDataManager.BackgroundChecker
                        .changeAdDataToRendInfo(adData.render_info);
                // Checked before anything is cached, so a failed check leaves reportInfoMap
                // unchanged.
                if (MtbDataManager.BackgroundChecker.isRenderInfoValid(renderInfo)) {
                    //有效性判断通过，回调成功的数据
                    //将loadParams加入缓存
                    MtbDataManager.reportInfoMap.put(adPositionId, new BackgroundReportInfoBean(adLoadParams, adData));
                    // Without an AdIdxBean the extend bean is delivered with its defaults, and the
                    // hotshot and oneshot checks do not run.
                    BackgroundExtendBean extendBean = new BackgroundExtendBean();
                    if (adLoadParams.getAdIdxBean() != null) {
                        extendBean.setAdId(adLoadParams.getAdIdxBean().ad_id);
                        extendBean.setIdeaId(adLoadParams.getAdIdxBean().idea_id);
                        extendBean.setBeginTime(adLoadParams.getAdIdxBean().begin_time);
                        extendBean.setExpirationTime(adLoadParams.getAdIdxBean().expiration_time);
                        // resource is non-empty here because isRenderInfoValid passed. The hotshot
                        // check needs type 3 and the oneshot check needs type 4, so at most one of
                        // them is true.
                        extendBean.setHotshot(isHotshot && MtbDataManager.BackgroundChecker.checkAdDataIsHotshot2(extendBean.getAdId(), extendBean.getIdeaId(), adPositionId, renderInfo.getResource(), adLoadParams.getAdIdxBean().pass_through_type));
                        extendBean.setOneshot(isHotshot && MtbDataManager.BackgroundChecker.checkAdDataIsOneshot2(extendBean.getAdId(), extendBean.getIdeaId(), adPositionId, adLoadParams.getAdIdxBean().pass_through_type));
                    }
                    if (MtbDataManager.DEBUG) {
                        Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: renderInfoBean = [" + renderInfo + "], extendBean = [" + extendBean + "]");
                    }
                    mtbAdDataShowCallback.onAdDataReturnToShow(renderInfo, 20000, extendBean);
                } else {
                    //有效性判断没有通过，直接回调错误码
                    MtbDataManager.BackgroundChecker.handleAdDataFailure(20002, null, mtbAdDataShowCallback);
                }
            } else {
                MtbDataManager.BackgroundChecker.handleAdDataFailure(20001, null, mtbAdDataShowCallback);
            }
        } else {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: mtbAdDataShowCallback is null");
            }
        }
        // Runs on every path, after any callback, including failures and a null callback. An empty
        // id is passed when adLoadParams is null.
        AsyncLoadManager.fetchAsyncLoad2(adLoadParams != null ? adLoadParams.getAdPositionId() : "");
    }

    /**
     * Only logs. The background result is delivered through onAdDataLoadSuccess.
     */
    @Override
    public void onAdLoadSuccess(SyncLoadParams adLoadParams, AdDataBean model) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onAdLoadSuccess adPositionId : " + adLoadParams.getAdPositionId());
        }
    }

    @Override
    public void onCpmRenderFailed(SyncLoadParams adLoadParams) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmRenderFailed adPositionId : " + adLoadParams.getAdPositionId());
        }
    }

    @Override
    public void onCustomAd(SyncLoadParams adLoadParams) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onCustomAd adPositionId : " + adLoadParams.getAdPositionId());
        }
    }

    @Override
    public void onCpmCacheHitSuccess(SyncLoadParams adLoadParams, int cpmCacheHit, String
            templateId, String adSource, MtbClickCallback mtbClickCallback, ICpmListener
                                             cpmListener) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmCacheHitSuccess() adPositionId : " + templateId + ", dspName= " + adSource);
        }
    }

    @Override
    public void onLoadCpmSuccess(SyncLoadParams adLoadParams, CpmAgent cpm, String
            adSource) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "prefetchAdByPositionId onLoadCpmSuccess() cpmAgent : " + cpm + ", dspName = " + adSource);
        }
    }

    @Override
    public void onLoadFailed(SyncLoadParams adLoadParams, boolean isAdDataFailed, int
            errorCode) {
        if (MtbDataManager.DEBUG) {
            Logger.debug("MtbDataManager", "onLoadFailed() called with: adLoadParams = [" + adLoadParams + "], isAdDataFailure = [" + isAdDataFailed + "], errorCode = [" + errorCode + "]");
        }
        if (null != mtbAdDataShowCallback) {
            // The load's own error code is passed through unchanged, not mapped to 20001 or 20002.
            MtbDataManager.BackgroundChecker.handleAdDataFailure(errorCode, null, mtbAdDataShowCallback);
        } else {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "onLoadFailed() called with: mtbAdDataShowCallback is null");
            }
        }
    }
}
