/*
 * Picks and loads an ad for one position while the network is available. process first tries a
 * stored prefetch result for the position. If none is used, handleAdIdx2 pops cached AdIdxBean
 * entries through a NetConnectedAdIdxFilter and routes each one to a third-party SDK request, a
 * custom mtdz ad, cached ad data, or a network sync_load; it ends with a sync_load without an
 * entry when the cache runs out. mParams is the shared request state that each path writes
 * pathway, order, ids and data type into. Results reach the caller through mSessionCallback, and
 * several paths end by calling fetchAsyncLoad.
 */
package com.renvozo.business.ads.core.agent.syncload;

import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.CpmDataLoader;
import com.renvozo.business.ads.core.cpm.CpmManager;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.utils.AdIdxCache;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import addFormulaEntity.CpmCacheChecker;
import app.ad.data.AdData;
import app.ad.data.AdDataManager;
import app.cpm.CpmHelper;
import listener.DspRenderListener;
import leak.LeakData;
import leak.LeakManager;
import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import utils.GsonUtils;
import logging.Logger2;

import java.util.concurrent.TimeUnit;

/**
 * 广告处理器：处理联网状态下的广告
 *
 */
public class NetConnectedAdProcessor extends AbsAdProcessor {
    /**
     * Copied from Logger2.DEBUG and package-visible so the helper callbacks use the same switch.
     * It gates only debug logging and LeakManager records.
     */
    static final boolean DEBUG10 = Logger2.DEBUG;
    /**
     * Set only on the CpmAgent branch of requestSdk2 and passed on by notifyCpmLoadSuccess. The
     * CpmDataLoader branch leaves it unchanged, so its success notification carries whatever value
     * the field already holds, which is null unless an earlier call set it.
     */
    private CpmAgent cpmSession;

    public NetConnectedAdProcessor(SyncLoadParams adLoadParams,
                                   SyncLoadSessionCallback sessionCallback, MtbClickCallback clickCallback) {
        // The new NetConnectedAdIdxFilter becomes mAdIdxFilter, which handleAdIdx2 passes to
        // AdIdxCache.pop2 on every pop.
        super(adLoadParams, new NetConnectedAdIdxFilter(), sessionCallback, clickCallback);
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "NetConnectedAdProcessor(SyncLoadParams adLoadParams)");
        }
    }

    /**
     * @return 预请求策略使用过则返回true
     */
    private boolean displayPrefetch(PrefetchInfo prefetchInfo, String uuid) {
        // Reuses the params stored with the prefetch for display. It clears the prefetch flag and
        // sets the caller's uuid, data type 6 and the prefetched ad and idea ids before branching.
        // Non-SDK ads return whatever returnCacheAdData2 reports. SDK ads go to
        // displayPrefetch3rdCpm and count as used right away, although the render result arrives
        // later through the listener.
        SyncLoadParams adLoadParams = prefetchInfo.getAdLoadParams();
        final String adPositionId = adLoadParams.getAdPositionId();
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "refreshAd displayPrefetch adPositionId : " + adPositionId
                    + " , adid = " + prefetchInfo.getAdId() + " ideaid = " + prefetchInfo.getAdIdeaId());
        }

        final AdIdxBean adIdxBean = prefetchInfo.getAdIdxBean();
        adLoadParams.setPrefetch(false);
        adLoadParams.setUUId(uuid);
        adLoadParams.setDataType(6);
        adLoadParams.setAdId(prefetchInfo.getAdId());
        adLoadParams.setAdIdeaId(prefetchInfo.getAdIdeaId());
        if (!adLoadParams.isSdkAd()) {
            return returnCacheAdData2(adLoadParams, adIdxBean);
        }
        String dspName = prefetchInfo.getDspName();
        displayPrefetch3rdCpm(adLoadParams, dspName);
        return true;
    }

    /**
     * 展示三方CPM调度广告重新请求接口
     */
    private void displayPrefetch3rdCpm(final SyncLoadParams adLoadParams, String dspName) {
        // Both render outcomes remove the position's CpmManager entry, so a prefetched third-party
        // ad is shown at most once, and then call fetchAsyncLoad. Only success logs an impression,
        // and only failure notifies the session callback.
        final String adPositionId = adLoadParams.getAdPositionId();
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "refreshAd displayPrefetch3rdCpm,"
                    + " adPositionId = " + adPositionId + ", priority = " + dspName);
        }

        notifyCpmCacheHit(adLoadParams, dspName, new DspRenderListener() {
            @Override
            public void onCpmRenderSuccess(final DspScheduleInfo.DspSchedule dspSchedule) {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "displayPrefetch3rdCpm onCpmRenderSuccess()");
                }
                AdAnalytics.logImpression2(adLoadParams, null);
                CpmManager.getInstance().remove(adPositionId);
                fetchAsyncLoad();
            }

            @Override
            public void onCpmRenderFailure() {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "displayPrefetch3rdCpm onCpmRenderFailure()");
                }
                CpmManager.getInstance().remove(adPositionId);
                mSessionCallback.onCpmRenderFailed(adLoadParams);
                fetchAsyncLoad();
            }
        });
    }

    /**
     * Pops cached AdIdxBean entries for the position one at a time and stops at the first one that
     * yields an ad or a request. Entries are skipped when they are expired, when they are SDK
     * entries with no priority list, or when they are hotshot-background entries of the SDK, mtdz
     * or request kind. When pop2 returns null, a sync_load is sent without an entry, with order -1
     * and pathway 140.
     */
    private void handleAdIdx2() {
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "handleAdIdx() called");
        }
        if (DEBUG10) {
            String position_id = mParams.getAdPositionId();
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_start", "处理ad_idx开始"));
        }
        Logger2.trace("检索AdIdx - 开始");
        // The loop leaves only by the break on a null pop or by a return. Each continue discards
        // the current entry and pops the next one.
        while (true) {
            AdIdxBean adIdx = AdIdxCache.pop2(mAdIdxFilter, mParams.getAdPositionId(), mParams.getGetAdDataType());
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx  adIdx = " + adIdx);
            }
            if (adIdx == null) {
                break;
            }
            Logger2.trace("AdIdx 找到");
            // An entry is hotshot background when pass_through_type is 3 or 4 and the params'
            // data-get type is 2. For example, an SDK entry with pass_through_type 4 is skipped
            // when the type is 2 and requested when the type is 1.
            boolean isHotshotBackgroundAdIdx = false;
            int pass_through_type = adIdx.pass_through_type;
            if ((pass_through_type == 3 || pass_through_type == 4)
                    && mParams.getGetAdDataType() == 2) {
                isHotshotBackgroundAdIdx = true;
            }
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "handleAdIdx() called isHotshotBackgroundAdIdx: " + isHotshotBackgroundAdIdx);
            }
            // Expired entries are dropped before any pathway or order is written.
            if (adIdx.isExpired()) {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                            + " adPositionId=" + mParams.getAdPositionId() + "adIdx.isExpired() && adIdx.isExpiredDiscard()");
                }
                continue;
            }
            // The order is written before the type checks. If this entry is then skipped, its
            // order stays in mParams until a later entry, or the -1 at the end, overwrites it.
            mParams.setAdIdxOrder(adIdx.orderId);
            if (adIdx.isSdk()) {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                            + " adPositionId=" + mParams.getAdPositionId() + "adIdx.isSdk()");
                }
                if (isHotshotBackgroundAdIdx) {
                    continue;
                }
                if (CollectionUtils.isEmpty(adIdx.priority)) {
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "handleAdIdx() called CollectionUtils.isEmpty(adIdx.priority)");
                    }
                    continue;
                }

                // Pathway 130 marks the SDK route.
                mParams.setAdPathway("130");
                if (DEBUG10) {
                    String position_id = mParams.getAdPositionId();
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
                }
                // requestSdk2 runs from a posted Runnable, and this method returns without
                // waiting. Its outcome arrives through the CPM listeners.
                ActivityUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        requestSdk2(adIdx, mParams);
                    }
                });
                return;
            } else if (adIdx.isMtdz()) {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                            + " adPositionId=" + mParams.getAdPositionId() + "adIdx.isMtdz()");
                }
                if (isHotshotBackgroundAdIdx) {
                    continue;
                }
                // The mtdz route tags the dsp name as custom_mtdz, delivers the ad through
                // returnMtdz and then starts fetchAsyncLoad.
                mParams.setDspName("custom_mtdz");
                if (DEBUG10) {
                    String position_id = mParams.getAdPositionId();
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
                }
                returnMtdz(adIdx, mParams);
                fetchAsyncLoad();
                return;
            } else {
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                            + " adPositionId=" + mParams.getAdPositionId() + "not MTDZ, not SDK");
                }
                // Entries flagged as requests go straight to a network sync_load for this entry,
                // unless they are hotshot background.
                if (adIdx.isRequest()) {
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                                + " adPositionId=" + mParams.getAdPositionId() + "(adIdx.isExpired() && adIdx.isExpiredRequest()) || adIdx.isRequest()");
                    }
                    if (isHotshotBackgroundAdIdx) {
                        continue;
                    }
                    if (adIdx.isExpired()) {
                        mParams.setAdPathway("120");
                    } else {
                        mParams.setAdPathway("110");
                    }
                    if (DEBUG10) {
                        String position_id = mParams.getAdPositionId();
                        LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
                    }
                    requestSyncLoad(adIdx, mParams);
                    return;
                } else {
                    // Pathway 100 marks the cached-data route. returnCacheAdDataDsp2 returns 0
                    // when it delivered the ad and 1 to move on to the next entry. Any other value
                    // sends a sync_load for this entry, and that value is still skipped for
                    // hotshot-background entries.
                    mParams.setAdPathway("100");
                    int type = returnCacheAdDataDsp2(mParams, adIdx);
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "handleAdIdx() called type: " + type);
                    }
                    if (type == 0) {  // 返回广告
                        if (DEBUG10) {
                            String position_id = mParams.getAdPositionId();
                            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
                        }
                        return;
                    } else if (type == 1) { // 继续轮询
                        continue;
                    } else { // 发送sync_load
                        if (DEBUG10) {
                            String position_id = mParams.getAdPositionId();
                            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
                        }
                        if (isHotshotBackgroundAdIdx) {
                            continue;
                        }
                        requestSyncLoad(adIdx, mParams);
                        return;
                    }
                }
            }
        }
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "go handleAdIdx"
                    + " adPositionId=" + mParams.getAdPositionId()
                    + "默认sync_load.");
        }
        // Order -1 marks that no cached entry was used for this request.
        mParams.setAdIdxOrder(-1);
        mParams.setAdPathway("140");
        if (DEBUG10) {
            String position_id = mParams.getAdPositionId();
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_ad_idx_stop", "处理ad_idx结束"));
        }
        requestSyncLoad(null, mParams);
    }

    /**
     * 处理的预拉取数据
     *
     * @return 使用了预拉取数据则返回true
     */
    private boolean handlePrefetchData(String adPositionId, boolean isPreGetAd, String uuid) {
        // A true result makes process skip the ad-index walk. When the current request is itself a
        // prefetch, a stored prefetch younger than 5 minutes counts as done; an older one returns
        // false so a fresh prefetch runs, and the stored info stays in the cache. For a normal
        // request, stale prefetch data is cancelled and cleared from CpmManager and from the
        // prefetch cache. Fresh data is shown through displayPrefetch.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "refreshAd handlePrefetchData "
                    + " adPositionId = " + adPositionId);
        }
        if (DEBUG10) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), adPositionId, "handle_prefetch_start", "处理预拉取开始"));
        }

        // No stored prefetch for the position means the ad-index walk runs.
        PrefetchInfo prefetchInfo = AdsPrefetchCache.getPrefetchInfo(adPositionId);
        if (prefetchInfo != null) {
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor"
                        , "refreshAd handlePrefetchData 有prefetch. adPositionId = [" + adPositionId
                                + "], mLoadOption.isPrefetch() = [" + isPreGetAd + "]");
            }

            // 判断当前是否是第二次prefetch
            if (isPreGetAd) {
                if (isPrefetchExpired(adPositionId, prefetchInfo)) {
                    return false;
                }
                return true;
            } else {
                if (isPrefetchDataExpired2(adPositionId, prefetchInfo)) {
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "refreshAd handlePrefetchData prefetch广告过期."
                                + " adPositionId = " + adPositionId);
                    }
                    // The CPM load for the position is cancelled before its entry is removed, and
                    // the prefetch record is dropped, so later requests will not find the stale
                    // ad.
                    CpmManager.getInstance().cancel(adPositionId);
                    CpmManager.getInstance().remove(adPositionId);
                    AdsPrefetchCache.remove(adPositionId);
                    return false;
                }
                //不是预拉取的重新发起请求的情况，如上次预拉取，点开应用后本次获取广告只从缓存中拉取的情况
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor",
                            "refreshAd handlePrefetchData 上次是prefetch，且这次不是prefetch，"
                                    + " 准备展示， adPositionId = " + adPositionId);
                }
                // The record is removed before display, so it is consumed even when
                // displayPrefetch returns false.
                AdsPrefetchCache.remove(adPositionId);
                return displayPrefetch(prefetchInfo, uuid);
            }
        }
        return false;
    }

    /**
     * 判断prefetch数据是否过期
     */
    private boolean isPrefetchDataExpired2(String adPositionId, PrefetchInfo prefetchInfo) {
        // Staleness comes from the stored AdIdxBean, and a missing bean counts as stale. For SDK
        // entries, the stored dsp name must match an ad_tag in priority; null priority items are
        // passed over, and the first match's cache_time goes to CpmCacheChecker. A missing name or
        // no match counts as stale. For other entries with ad data, the entry is stale before its
        // begin time, after expiry, or outside its usable segments.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired()"
                    + " called with: adPositionId = [" + adPositionId + "], prefetchInfo = [" + prefetchInfo + "]");
        }
        AdIdxBean adIdxBean = prefetchInfo.getAdIdxBean();
        if (adIdxBean == null) {
            return true;
        }
        if (adIdxBean.isSdk()) {
            String dspName = prefetchInfo.getDspName();
            if (TextUtils.isEmpty(dspName)) {
                return true;
            }
            for (AdIdxBean.PriorityBean priorityBean : adIdxBean.priority) {
                if (priorityBean != null && dspName.equals(priorityBean.ad_tag)) {
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired()"
                                + " called with: adPositionId = [" + adPositionId
                                + "], prefetchInfo = [" + prefetchInfo
                                + "] priorityBean.cache_time = " + priorityBean.getCache_time());
                    }
                    return CpmCacheChecker.getInstance().isCacheExpired(adPositionId, mParams, prefetchInfo.getDspName(), priorityBean.getCache_time());
                }
            }
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired()"
                        + " called with: return true adPositionId = [" + adPositionId
                        + "], prefetchInfo = [" + prefetchInfo + "]");
            }
            return true;

        } else {
            String ad_id = adIdxBean.ad_id;
            String idea_id = adIdxBean.idea_id;
            AdDataBean adDataBean = prefetchInfo.getAdDataBean();
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired "
                        + "是AcmeCPT/CPM广告, adId = " + ad_id + ", adIdeaId = " + idea_id + ", adDataBean = " + adDataBean);
            }
            if (adDataBean != null) {
                // 判断广告是否过期
                if (!adIdxBean.afterBeginTime() || adIdxBean.isExpired()) {
                    if (DEBUG10) {
                        Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired "
                                + "该广告信息对应的创意已过期，删除 , adPositionId = " + adPositionId + " adId="+ad_id + " ideaId="+idea_id);
                    }
                    return true;
                }
                boolean inUsableSegments = adIdxBean.inUsableSegments();
                if (DEBUG10) {
                    Logger2.debug("NetConnectedAdProcessor", "isPrefetchDataExpired "
                            + "是AcmeCPT/CPM广告, inUsableSegments = " + inUsableSegments);
                }
                // 投放时间
                return !inUsableSegments;
            }
        }
        // Reached for a non-SDK entry that has no stored ad data. Such an entry counts as fresh.
        return false;
    }

    /**
     * 判断prefetch是否过期
     */
    private boolean isPrefetchExpired(String adPositionId, PrefetchInfo prefetchInfo) {
        // The prefetch is expired when more than 5 minutes (300000 ms) have passed since its last
        // time. For example, 299000 ms gives false, and 300000 ms also gives false because the
        // test is strictly greater.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "isPrefetchExpired"
                    + ", 第二次 prefetch, prefetchInfo.lastTime = [" + prefetchInfo.getLastTime() + "], adPositionId = [" + adPositionId + "]");
        }
        if (System.currentTimeMillis() - prefetchInfo.getLastTime() > TimeUnit.MINUTES.toMillis(5)) {
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "isPrefetchExpired, 本次 Prefetch 过期");
            }
            return true;
        } else {
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "isPrefetchExpired, 本次 Prefetch 未过期");
            }
            return false;
        }
    }

    /**
     * 第三方CPM广告调度，通知缓存命中成功
     */
    private void notifyCpmCacheHit(SyncLoadParams adLoadParams, String dspName, final ICpmListener listener) {
        // Reads concurrent_num from the params' AdIdxBean, so params must already hold one. With
        // no session callback, nothing is called and the listener gets no render result.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "[AdSessionPool] onCpmCacheHitSuccess"
                    + ", adPositionId = " + adLoadParams.getAdPositionId());
        }
        if (mSessionCallback != null) {
            mSessionCallback.onCpmCacheHitSuccess(adLoadParams, adLoadParams.getAdIdxBean().concurrent_num,
                    adLoadParams.getAdPositionId(), dspName, null, listener);
        }
    }

    /**
     * 第三方CPM调度广告
     */
    private void notifyCpmLoadSuccess(SyncLoadParams adLoadParams, String adTag) {
        // Passes the cpmSession field as it stands when this runs.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "onLoadCpmSuccess() called"
                    + " with: adLoadParams = [" + adLoadParams + "], dspName = [" + adTag + "]");
        }
        if (mSessionCallback != null) {
            mSessionCallback.onLoadCpmSuccess(adLoadParams, cpmSession, adTag);
        }
    }

    /**
     * 第三方广告逻辑
     */
    final void requestSdk2(AdIdxBean adIdx, final SyncLoadParams adLoadParams) {
        // Missing entry, missing params or an empty priority list go to the fallback processor.
        // Otherwise params take the entry's ids, and only the first priority item decides the
        // cache check. A usable cached ad from a secondary dsp is shown via notifyCpmCacheHit.
        // Otherwise a normal request loads through CpmDataLoader or CpmAgent, depending on
        // FeatureSwitch. A prefetch request starts a CpmManager prefetch unless one is loading or
        // already cached for the position.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "requestSdk adIdx=" + adIdx + " adLoadParams=" + adLoadParams);
        }
        if (adIdx == null || adLoadParams == null || CollectionUtils.isEmpty(adIdx.priority)) {
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "requestSdk()"
                        + " called with: CollectionUtils.isEmpty(adIdx.priority)"
                        + " adIdx = [" + adIdx + "], adLoadParams = [" + adLoadParams + "]");
            }
            // 兜底
            final FallbackAdProcessor fallbackAdProcessor = new FallbackAdProcessor(adLoadParams, mSessionCallback, mClickCallback);
            fallbackAdProcessor.process();
            return;
        }
        adLoadParams.setAdIdxBean(adIdx);
        adLoadParams.setAdId(adIdx.ad_id);
        adLoadParams.setAdIdeaId(adIdx.idea_id);
        final AdIdxBean.PriorityBean priorityBean = adIdx.priority.get(0);
        // Captured before loading, so that a failure fallback reports time measured from the start
        // of this request.
        final long currentTimeMillis = System.currentTimeMillis();

        if (priorityBean != null && CpmHelper.isInSecondaryDspList(priorityBean.ad_tag)) {
            // A false result from isCacheExpired means a cached ad can be shown.
            boolean cpmCache = CpmCacheChecker.getInstance().isCacheExpired(adLoadParams.getAdPositionId(), adLoadParams, priorityBean.ad_tag, priorityBean.getCache_time());
            if (!cpmCache) {    // 有缓存 cpm 广告
                // Data type 4 marks supply quantity; 2 marks a cache hit.
                adLoadParams.setDataType(adLoadParams.isSupplyQuantity() ? 4 : 2);
                notifyCpmCacheHit(adLoadParams, priorityBean.ad_tag, new DspRenderListener() {
                    @Override
                    public void onCpmRenderFailure() {
                        if (DEBUG10) {
                            Logger2.debug("NetConnectedAdProcessor", "refreshAdBySchedule SALE_TYPE_3RD_CPM. have cache"
                                    + ",回调展示失败，onCpmRenderFailure，并准备开始load2 adPositionId : " + adLoadParams.getAdPositionId() + ", dspName : " + priorityBean);
                        }
                        // 3 方缓存展示失败回调继续轮询广告接口
                        fetchAsyncLoad();
                    }

                    @Override
                    public void onCpmRenderSuccess(DspScheduleInfo.DspSchedule dspSchedule) {
                        if (DEBUG10) {
                            Logger2.debug("NetConnectedAdProcessor", "refreshAdBySchedule SALE_TYPE_3RD_CPM. have cache"
                                    + ",回调展示成功，并准备开始load2 adPositionId : " + adLoadParams.getAdPositionId() + ", dspName : " + priorityBean);
                        }
                        // 曝光
                        AdAnalytics.logImpression2(adLoadParams, null);
                        //展示成功，继续轮询广告接口
                        fetchAsyncLoad();
                    }
                });
                return;
            } else if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor",
                        "refreshAdBySchedule SALE_TYPE_3RD_CPM. 无缓存 , adPositionId : " + adLoadParams.getAdPositionId()
                                + ", dspName : " + priorityBean);
            }
        } else if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor",
                    "refreshAdBySchedule SALE_TYPE_3RD_CPM. 不是特殊广告源 , adPositionId : " + adLoadParams.getAdPositionId()
                            + ", dspName : " + priorityBean);
        }

        if (!adLoadParams.isPrefetch()) {
            // Each switch branch has its own failure handling. The CpmDataLoader branch always
            // falls back, while the CpmAgent branch first fails reward-ad positions with the error
            // code.
            if (FeatureSwitch.isEnabled(adLoadParams.getAdPositionId())) {
                CpmDataLoader.getInstance().load(adLoadParams.getAdPositionId(), adLoadParams, adIdx.request_timeout, adIdx.concurrent_num,
                        adIdx.priority, mClickCallback, new DspRenderListener() {
                            @Override
                            public void onCpmDataSuccess(DspScheduleInfo.DspSchedule dspSchedule) {
                                super.onCpmDataSuccess(dspSchedule);
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "onCpmDataSuccess() called with:"
                                            + " schedule = [" + dspSchedule + "]");
                                }
                            }

                            @Override
                            public void onCpmNetFailure(long cpmLoadTimeout, int errorCode) {
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "onCpmNetFailure() called with:"
                                            + " clientUserTime = [" + cpmLoadTimeout + "]");
                                }
                                super.onCpmNetFailure(cpmLoadTimeout, errorCode);
                                AdReporter.reportThirdFailFallback2(adLoadParams, currentTimeMillis, adLoadParams.getAdPositionId());
                                final FallbackAdProcessor fallbackAdProcessor = new FallbackAdProcessor(adLoadParams, mSessionCallback, mClickCallback);
                                fallbackAdProcessor.process();
                            }

                            @Override
                            public void onCpmNetSuccess(final DspScheduleInfo.DspSchedule dspSchedule) {
                                super.onCpmNetSuccess(dspSchedule);
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "onCpmNetSuccess() called with:"
                                            + " schedule = [" + dspSchedule + "]");
                                }
                                // Data type 1 and the SDK flag are set before the session callback
                                // is notified, so the callback sees them, and fetchAsyncLoad runs
                                // afterwards.
                                adLoadParams.setDataType(1);
                                adLoadParams.setIsSdkAd(true);
                                notifyCpmLoadSuccess(adLoadParams, dspSchedule.getConfig().getDspName());
                                fetchAsyncLoad();
                            }
                        });
            } else {
                cpmSession = CpmAgent.getCpmAgent(adLoadParams.getAdPositionId(), adLoadParams,
                        adIdx.request_timeout, adIdx.concurrent_num, adIdx.priority, false, null, mClickCallback, new DspRenderListener() {
                            @Override
                            public void onCpmDataSuccess(DspScheduleInfo.DspSchedule dspSchedule) {
                                super.onCpmDataSuccess(dspSchedule);
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "onCpmDataSuccess() called with:"
                                            + " schedule = [" + dspSchedule + "]");
                                }
                            }

                            @Override
                            public void onCpmNetFailure(long cpmLoadTimeout, int errorCode) {
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor"
                                            , "request3rdCpmPriority 不是prefetch 不是开屏广告 onCpmNetFailure adPositionId = [" + adLoadParams.getAdPositionId() + "], clientUserTime = ["
                                                    + cpmLoadTimeout + "]");
                                }
                                if (AdConfigAgent.isRewardAdByPosition(adLoadParams.getAdPositionId())) {
                                    onAdLoadFailed2(adLoadParams, mSessionCallback, true, errorCode);
                                    return;
                                }

                                AdReporter.reportThirdFailFallback2(adLoadParams, currentTimeMillis, adLoadParams.getAdPositionId());
                                final FallbackAdProcessor fallbackAdProcessor = new FallbackAdProcessor(adLoadParams, mSessionCallback, mClickCallback);
                                fallbackAdProcessor.process();
                            }

                            @Override
                            public void onCpmNetSuccess(final DspScheduleInfo.DspSchedule dspSchedule) {
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "request3rdCpmPriority 不是prefetch 不是开屏广告 onCpmNetSuccess adLoadParams = "
                                            + adLoadParams);
                                }
                                adLoadParams.setDataType(1);
                                adLoadParams.setIsSdkAd(true);
                                notifyCpmLoadSuccess(adLoadParams, dspSchedule.getConfig().getDspName());
                                fetchAsyncLoad();
                            }
                        });
                // loadCpm runs only when getCpmAgent returned a session.
                if (cpmSession != null) {
                    cpmSession.loadCpm();
                }
            }
        } else {
            //预拉取
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "request3rdCpmPriority 是prefetch adPositionId = "
                        + adLoadParams.getAdPositionId());
            }
            CpmManager cpmManager = CpmManager.getInstance();
            // Skipping the prefetch while one is loading or cached avoids a duplicate third-party
            // request for the same position.
            if (!cpmManager.isLoading(adLoadParams.getAdPositionId()) && !cpmManager.hasCache(adLoadParams.getAdPositionId())) {
                CpmManager.getInstance().prefetch(adLoadParams.getAdPositionId(), adLoadParams, adIdx.request_timeout, adIdx.concurrent_num,
                        adIdx.priority, new DspRenderListener() {
                            @Override
                            public void onCpmNetSuccess(final DspScheduleInfo.DspSchedule dspSchedule) {
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "request3rdCpmPriority 是prefetch onCpmNetSuccess adPositionId = "
                                            + adLoadParams.getAdPositionId());
                                }
                                adLoadParams.setDataType(1);
                                // Prefetch info is saved only when the schedule names a dsp.
                                // isPrefetchDataExpired2 later matches that stored name against
                                // the priority ad_tag values. A failed prefetch is only logged.
                                if (dspSchedule != null && dspSchedule.getConfig() != null && !TextUtils.isEmpty(dspSchedule.getConfig().getDspName())) {
                                    if (DEBUG10) {
                                        Logger2.debug("NetConnectedAdProcessor", "onCpmNetSuccess schedule " + dspSchedule);
                                    }
                                    String configDsp = dspSchedule.getConfig().getDspName();
                                    AdsPrefetchCache.saveCpmPrefetchInfo(adLoadParams, configDsp);
                                }
                            }

                            @Override
                            public void onCpmNetFailure(long cpmLoadTimeout, int errorCode) {
                                super.onCpmNetFailure(cpmLoadTimeout, errorCode);
                                if (DEBUG10) {
                                    Logger2.debug("NetConnectedAdProcessor", "onCpmNetFailure() called with:"
                                            + " clientUserTime = [" + cpmLoadTimeout + "], adPositionId = [" + adLoadParams.getAdPositionId() + "]");
                                }
                            }
                        });
            }
        }
    }

    /**
     * 处理定制广告
     */
    private void returnMtdz(final AdIdxBean adIdx, final SyncLoadParams adLoadParams) {
        // Stores the entry in params even when it is null. With an entry, the stored AdData is
        // looked up by the entry's own position_id and ids, and the ad data is reported when its
        // JSON parses. onCustomAd is called whenever a session callback exists, including when no
        // data was found.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "returnMtdz adPositionId=" + mParams.getAdPositionId());
        }
        adLoadParams.setAdIdxBean(adIdx);
        if (adIdx != null) {
            adLoadParams.setAdId(adIdx.ad_id);
            adLoadParams.setAdIdeaId(adIdx.idea_id);
            adLoadParams.setDataType(adLoadParams.isSupplyQuantity() ? 4 : 1);
            AdData adData = AdDataManager.getAdData(adIdx.position_id, adIdx.ad_id, adIdx.idea_id);
            if (adData != null) {
                AdDataBean adDataBean = GsonUtils.fromJson(adData.getMaterialUrl(), AdDataBean.class);
                if (adDataBean != null) {
                    onAdDataLoadSuccess2(adLoadParams, adDataBean);
                }
            }
        }
        if (mSessionCallback != null) {
            mSessionCallback.onCustomAd(adLoadParams);
        }
    }

    @Override
    public void process() {
        // The prefetch check must run first, because a used prefetch ends the request here and the
        // ad-index walk is skipped.
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "go");
        }
        Logger2.trace("预拉取检查 - 开始");
        if (handlePrefetchData(mParams.getAdPositionId(), mParams.isPrefetch(), mParams.getUUId())) {
            if (DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "NetConnectedAdProcessor(SyncLoadParams adLoadParams)");
            }
            if (DEBUG10) {
                String position_id = mParams.getAdPositionId();
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_prefetch_stop", "处理预拉取结束"));
            }
            return;
        }
        if (DEBUG10) {
            String position_id = mParams.getAdPositionId();
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "handle_prefetch_stop", "处理预拉取结束"));
        }
        Logger2.trace("预拉取检查 - 结束");
        handleAdIdx2();
    }

    /**
     * 发起 sync_load 请求
     */
    public void requestSyncLoad(AdIdxBean adIdx, SyncLoadParams adData) {
        // Public entry point; null params end the call silently. The entry's ids are copied only
        // when an entry is given, so a null entry keeps the ids already in params.
        Logger2.trace("准备请求sync load");
        if (DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "requestSyncLoad adIdx=" + adIdx + " adLoadParams=" + adData);
        }
        if (adData == null) {
            return;
        }
        if (DEBUG10) {
            String position_id = adData.getAdPositionId();
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "sync_load_start",
                    GlobalAdConfig.getApplication().getString(R.string.sync_load_start)));
        }
        if (adIdx != null) {
            adData.setAdIdxBean(adIdx);
            adData.setAdId(adIdx.ad_id);
            adData.setAdIdeaId(adIdx.idea_id);
        }
        // This overwrites any pathway handleAdIdx2 set (100, 110 or 140), so onStartToLoadNetAd
        // and the task both see 200.
        adData.setAdPathway("200");
        if (mSessionCallback != null) {
            mSessionCallback.onStartToLoadNetAd(adData);
        }

        // A new FetchSyncLoadCallback bound to this processor and these params handles the
        // response, so the follow-up work runs on this same instance.
        SyncLoadTask syncLoadTask = new SyncLoadTask(adData, new FetchSyncLoadCallback(this, adData));

        syncLoadTask.requestAsync2();
    }

}
