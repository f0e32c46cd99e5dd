/*
 * Builds ad analytics events and hands each one to ReportCollector. The events cover clicks,
 * impressions, pre-impressions, view impressions, play, launch, failures, downloads, successful
 * jumps, and delayed splash impressions and clicks. Each public method validates its input on the
 * calling thread, then builds and submits the entity inside a Runnable given to AsyncExecutor
 * under the "Analytics" tag. Most builders make an AnalyticsAdEntity from the report info, copy it
 * into the event with BigDataEntity.transFields, then overwrite fields from SyncLoadParams.
 * logPreImpression2 mints the join id and launch type and writes them into SyncLoadParams, where
 * the other builders read them back.
 */
package ads.analytics;

import android.text.TextUtils;

import adentity.AllAnalyticsAdEntity;
import entity.AnalyticsAdEntity;

import com.renvozo.business.ads.analytics.common.entities.bigdata.AdFailedEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.AdPreImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ClickEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.DownloadEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.LaunchEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.PlayEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.PreImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SplashDelayClickEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SplashDelayImpEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SuccessfulJumpEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ViewImpressionEntity;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.LanvaLinNode;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.meitu.ui.activity.NativeActivity;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import config.ConfigHolder;
import logging.Logger2;
import recorder.ShowSuccessRecorder;
import report.AdEventReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 统计上报工具类
 */
public final class AdAnalytics {

    /**
     * Copied once from Logger2.DEBUG when the class loads. It only gates log output; it never
     * changes which fields are set or whether an event is sent.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Maps the request's load type code to a label: 1 gives "realtime" and 2 gives "cache_Normal".
     * A null request, or any other code such as 3, returns null rather than an empty string, so
     * callers must handle null.
     */
    public static String getLoadTypeName(DspRequest item) {
        String type = null;
        if (item == null) {
            return type;
        }
        if (1 == item.getLoadType()) {
            type = "realtime";
        } else if (2 == item.getLoadType()) {
            type = "cache_Normal";
        }
        return type;
    }

    /**
     * Reports a click using the event id, event type, page id and page type supplied by the
     * caller. A null syncLoadParams returns without reporting. Every getter on syncLoadParams runs
     * inside the task, so the values sent are what the object holds when the executor runs it, not
     * when this method was called.
     */
    public static void logClick2(final SyncLoadParams syncLoadParams, final String eventId, final String eventType, final String pageId, final String pageType) {
        if (DEBUG) {
            Logger2.log("Analytics", "logClick() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logClick() called with: syncLoadParams is null");
            }
            return;
        }
        // The Runnable captures the final syncLoadParams reference, not a snapshot of it. Changes
        // made to the object before the task runs will show up in the event.
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                // Stays null when the params carry no report info bean, and is still passed to
                // transFields. The fields assigned explicitly below do not depend on it.
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), eventId, eventType, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                ClickEntity mClickEntity = new ClickEntity();
                // transFields runs before the explicit assignments. Any field it copies with the
                // same name, such as event_id, page_id or sale_type, is then overwritten by the
                // lines below. Moving this call after them would let the report-info values win
                // instead.
                BigDataEntity.transFields(mClickEntity, analyticsAdEntity);
                mClickEntity.event_id = eventId;
                mClickEntity.event_type = eventType;
                AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                mClickEntity.page_id = pageId;
                mClickEntity.page_type = pageType;
                mClickEntity.ad_position_id = syncLoadParams.getAdPositionId();
                // The join id is whatever the params hold now. It matches the pre-impression's id
                // only if logPreImpression2 was run earlier with this same params object.
                mClickEntity.ad_join_id = syncLoadParams.getUUId();
                mClickEntity.ad_network_id = syncLoadParams.getDspName();

                mClickEntity.launch_type = syncLoadParams.getLaunchType();
                // ad_type is forced to "8" only for SDK ads. Otherwise it keeps whatever
                // transFields copied, or the entity's default.
                if (syncLoadParams.isSdkAd()) {
                    mClickEntity.ad_type = "8";
                }
                // SDK ads always report "share". Other ads report the report info's sale_type, or
                // "" when there is no report info bean. The same three-way rule is repeated in
                // most builders below.
                mClickEntity.sale_type = syncLoadParams.isSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                mClickEntity.ad_load_type = syncLoadParams.getAdLoadType();
                mClickEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                // A fresh map per event, holding only "abcode" mapped to the user id from
                // GlobalAdConfig. Assigning it replaces any event_params that transFields may have
                // copied.
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                mClickEntity.event_params = params;
                // This flag is set for clicks, close clicks, delayed splash clicks, view
                // impressions and successful jumps. It is not set for impressions,
                // pre-impressions, failures, downloads, play or launch events.
                mClickEntity.isNeedRecordCount = true;
                if (DEBUG) {
                    Logger2.debug("launch_type", "Click: " + mClickEntity.launch_type + ",page: " + mClickEntity.page_id);
                }
                ReportCollector.click2(mClickEntity);
            }
        });
    }

    /**
     * Reports an impression from the load params. Then, in the same task, it reports the ad's
     * tracking URLs when mAdDataBean carries render info. A null syncLoadParams returns early; a
     * null mAdDataBean only skips the URL step.
     */
    public static void logImpression2(final SyncLoadParams syncLoadParams, final AdDataBean mAdDataBean) {
        if (DEBUG) {
            Logger2.log("Analytics", "logImpression() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logImpression() called with: syncLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), null, null, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                ImpressionEntity impressionEntity = new ImpressionEntity();
                BigDataEntity.transFields(impressionEntity, analyticsAdEntity);
                // An empty or null page type falls back to "1". Empty event id and event type
                // strings are normalised to null, so "" is never sent for them.
                impressionEntity.page_type = TextUtils.isEmpty(syncLoadParams.getPageType()) ? "1" : syncLoadParams.getPageType();
                impressionEntity.event_id = TextUtils.isEmpty(syncLoadParams.getEventId()) ? null : syncLoadParams.getEventId();
                impressionEntity.event_type = TextUtils.isEmpty(syncLoadParams.getEventType()) ? null : syncLoadParams.getEventType();
                impressionEntity.ad_position_id = syncLoadParams.getAdPositionId();
                impressionEntity.sale_type = syncLoadParams.getIsSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                impressionEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                impressionEntity.ad_network_id = syncLoadParams.getDspName();
                // The int wake type is sent as text; for example, 2 becomes "2".
                impressionEntity.wake_type = String.valueOf(syncLoadParams.getWakeType());
                // When the switch is off, page_id comes from the position's config node ("" if
                // there is none) and the load type is taken as-is. When it is on, page_id is the
                // fixed startup id. The load type then becomes "cache_Buliang" for any supply
                // count above zero: a count of 1 gives "cache_Buliang", while 0 keeps
                // getAdLoadType().
                if (!FeatureSwitch.isEnabled(syncLoadParams.getAdPositionId())) {
                    LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                    impressionEntity.page_id = configNode != null ? configNode.mPageId : "";
                    impressionEntity.ad_load_type = syncLoadParams.getAdLoadType();
                } else {
                    impressionEntity.page_id = "startup_page_id";
                    impressionEntity.ad_load_type = syncLoadParams.getSupplyQuantityTimes() > 0 ? "cache_Buliang" : syncLoadParams.getAdLoadType();
                }
                impressionEntity.ad_join_id = syncLoadParams.getUUId();

                if (DEBUG) {
                    Logger2.debug("UUID", "Impression: " + impressionEntity.ad_join_id);
                }

                impressionEntity.ad_idx_order = syncLoadParams.getAdIdxOrder();
                impressionEntity.ad_pathway = syncLoadParams.getAdPathway();

                impressionEntity.launch_type = syncLoadParams.getLaunchType();
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                impressionEntity.event_params = params;
                if (syncLoadParams.getIsSdkAd()) {
                    impressionEntity.ad_type = "8";
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "Impression: " + impressionEntity.launch_type + ",page: " + impressionEntity.page_id);
                }
                // The impression entity is handed to the collector before the tracking URLs are
                // reported. Both steps run on the same executor task, in this order.
                ReportCollector.impression(impressionEntity);

                AdDataBean.RenderInfoBean renderInfoBean = mAdDataBean != null ? mAdDataBean.render_info : null;
                if (renderInfoBean != null) {
                    AdEventReporter.reportUrls(renderInfoBean.tracking_url, syncLoadParams, 0);
                }
            }
        });
    }

    /**
     * Unlike the other builders, this method changes state synchronously before queuing its task.
     * It makes a new random join id, stores it per position in GlobalAdConfig, and sets both the
     * id and the launch type on adLoadParams. adLoadParams must be non-null because it is
     * dereferenced on the calling thread. The task reads only the launch type back from it.
     */
    public static void logPreImpression2(final String adPositionId, final String adNetworkId, final boolean isPrefetch, int isSupplyQuantity, final int wakeType, final String saleType, final SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger2.log("Analytics",
                    "logPreImpression() called with: adPositionId = [" + adPositionId + "], adNetworkId = [" + adNetworkId + "], isSupplyQuantity = [" + isSupplyQuantity + "], isPrefetch = [" + isPrefetch + "], wakeType = [" + wakeType
                            + "], saleType = [" + saleType + "], adLoadParams = [" + adLoadParams + "]");
        }
        String uuid = UUID.randomUUID().toString(); //每次预曝光重新生成一份uuid
        if (DEBUG) {
            Logger2.debug("UUID", "Pre_Impression: " + uuid);
        }
        // These writes happen on the calling thread before the task is queued. As soon as this
        // method returns, adLoadParams.getUUId() already holds the new id, even if the
        // pre-impression has not been sent yet.
        GlobalAdConfig.setAdJoinId(adPositionId, uuid);
        adLoadParams.setUUId(uuid);
        // When the switch is on for the position, the launch type is the startup int value from
        // MtbDataManager; otherwise it is -1. The task copies this value into launch_type.
        adLoadParams.setLaunchType(FeatureSwitch.isEnabled(adPositionId) ? MtbDataManager.getStartupIntValue("startup_page_id") : -1);
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                // Here the base entity is built fresh, not from report info. Only ad_position_id
                // and event_params are set on it before transFields copies it into the event.
                AnalyticsAdEntity analyticsAdEntity = new AnalyticsAdEntity();
                analyticsAdEntity.ad_position_id = adPositionId;
                PreImpressionEntity preImpressionEntity = new PreImpressionEntity();
                preImpressionEntity.sale_type = saleType;
                preImpressionEntity.ad_network_id = adNetworkId;
                preImpressionEntity.page_type = "1";
                preImpressionEntity.wake_type = String.valueOf(wakeType);
                preImpressionEntity.is_prefetch = isPrefetch ? 1 : 0;
                preImpressionEntity.ad_load_type = "";
                preImpressionEntity.launch_type = adLoadParams.getLaunchType();
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                // Config params are merged after "abcode". Because putAll overwrites existing
                // keys, a config entry named "abcode" would replace the user id. A missing config
                // or a null map leaves only "abcode".
                if (ConfigHolder.getInstance().getConfig() != null) {
                    Map<String, String> map = ConfigHolder.getInstance().getConfig().getParams();
                    if (map != null) {
                        params.putAll(map);
                    }
                }
                // The params are attached only to the base entity. The pre-impression entity gets
                // them only through transFields, since its own event_params is never assigned
                // here.
                analyticsAdEntity.event_params = params;

                // Both branches set page_id, then call transFields, then set ad_join_id and
                // is_adpreview. The join id and the -1 preview flag therefore always come from
                // this method. Fields set earlier, such as page_id or sale_type, stay as set
                // unless transFields copies fields of the same name.
                if (!FeatureSwitch.isEnabled(adPositionId)) {
                    LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(adPositionId);
                    preImpressionEntity.page_id = configNode != null ? configNode.mPageId : "";
                    BigDataEntity.transFields(preImpressionEntity, analyticsAdEntity);
                    preImpressionEntity.ad_join_id = uuid;
                    preImpressionEntity.is_adpreview = -1;
                } else {
                    // markShow runs before getShowCount, so ad_supply_times is read after this
                    // pre-impression has been marked. The recorder is shared across calls, so the
                    // count depends on every earlier call on this path.
                    ShowSuccessRecorder.getInstance().markShow();
                    preImpressionEntity.page_id = "startup_page_id";
                    preImpressionEntity.ad_supply_times = ShowSuccessRecorder.getInstance().getShowCount();
                    BigDataEntity.transFields(preImpressionEntity, analyticsAdEntity);
                    preImpressionEntity.ad_join_id = uuid;
                    preImpressionEntity.is_adpreview = -1;
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "PreImpression: " + preImpressionEntity.launch_type + ",page: " + preImpressionEntity.page_id);
                }
                ReportCollector.preImpression(preImpressionEntity);
            }
        });
    }

    /**
     * Reports a play event by converting the whole report bean and copying it across. No field is
     * added or overridden here, not even "abcode".
     */
    public static void logPlay2(final AllReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.log("Analytics", "logPlay() called with: reportInfoBean = [" + reportInfoBean + "]");
        }
        if (reportInfoBean == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logPlay() called with: reportInfoBean is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AllAnalyticsAdEntity allAnalyticsAdEntity = AllReportInfoBean.toAnalyticsAdEntity(reportInfoBean);
                PlayEntity mPlayEntity = new PlayEntity();
                BigDataEntity.transFields(mPlayEntity, allAnalyticsAdEntity);
                ReportCollector.play2(mPlayEntity);
            }
        });
    }

    /**
     * Takes only primitives, so there is no null check. The duration and launch type are copied
     * unchanged, and the status flag comes from GlobalAdConfig.isInitialized() at the moment the
     * task runs.
     */
    public static void logLaunch(final int launchType, final double duration) {
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                LaunchEntity launchEntity = new LaunchEntity();
                launchEntity.duration = duration;
                launchEntity.launch_type = launchType;
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                params.put("ad_sdk_status", GlobalAdConfig.isInitialized() ? "off" : "on");
                launchEntity.event_params = params;
                // Uses the same -1 preview value as the pre-impression event.
                launchEntity.is_adpreview = -1;
                ReportCollector.launch2(launchEntity);
            }
        });
    }

    /**
     * Reports a load failure with the caller's error code passed through unchanged. A null
     * syncLoadParams returns early.
     */
    public static void logAdFailed2(final SyncLoadParams syncLoadParams, final int error_code) {
        if (DEBUG) {
            Logger2.log("Analytics", "logAdFailed() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logAdFailed() called with: syncLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), null, null, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }

                AdFailedEntity adFailedEntity = new AdFailedEntity();
                BigDataEntity.transFields(adFailedEntity, analyticsAdEntity);
                // With the switch off, the supply count is sent as -1 and page_id comes from
                // config. With it on, the real count is sent: a count of 3 gives ad_supply_times 3
                // and load type "cache_Buliang", while 0 gives 0 and getAdLoadType().
                if (!FeatureSwitch.isEnabled(syncLoadParams.getAdPositionId())) {
                    LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                    adFailedEntity.page_id = configNode != null ? configNode.mPageId : "";
                    adFailedEntity.ad_load_type = syncLoadParams.getAdLoadType();
                    adFailedEntity.ad_supply_times = -1;
                } else {
                    adFailedEntity.page_id = "startup_page_id";
                    adFailedEntity.ad_load_type = syncLoadParams.getSupplyQuantityTimes() > 0 ? "cache_Buliang" : syncLoadParams.getAdLoadType();
                    adFailedEntity.ad_supply_times = syncLoadParams.getSupplyQuantityTimes();
                }
                // The page type is always "1" here, whereas logImpression2 takes it from the
                // params.
                adFailedEntity.page_type = "1";
                adFailedEntity.ad_position_id = syncLoadParams.getAdPositionId();
                adFailedEntity.ad_join_id = syncLoadParams.getUUId();
                adFailedEntity.ad_network_id = syncLoadParams.getDspName();
                adFailedEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                adFailedEntity.sale_type = syncLoadParams.isSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                adFailedEntity.error_code = error_code;

                adFailedEntity.ad_idx_order = syncLoadParams.getAdIdxOrder();
                adFailedEntity.ad_pathway = syncLoadParams.getAdPathway();
                adFailedEntity.launch_type = syncLoadParams.getLaunchType();
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                adFailedEntity.event_params = params;
                if (syncLoadParams.getIsSdkAd()) {
                    adFailedEntity.ad_type = "8";
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "AdFailed: " + adFailedEntity.launch_type + ",page: " + adFailedEntity.page_id);
                }
                ReportCollector.adFailed2(adFailedEntity);
            }
        });
    }

    /**
     * Reports the ad-level pre-impression for a load that has params. In the switch-on path it
     * also resets the shared ShowSuccessRecorder and writes its supply count into syncLoadParams.
     * That change stays on the params object after the event is sent.
     */
    public static void logAdPreImpression2(final SyncLoadParams syncLoadParams) {
        if (DEBUG) {
            Logger2.log("Analytics", "logAdPreImpression() called with: adLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logAdPreImpression() called with: adLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), null, null, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }

                AdPreImpressionEntity adPreImpressionEntity = new AdPreImpressionEntity();
                BigDataEntity.transFields(adPreImpressionEntity, analyticsAdEntity);
                if (!FeatureSwitch.isEnabled(syncLoadParams.getAdPositionId())) {
                    LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                    adPreImpressionEntity.page_id = configNode != null ? configNode.mPageId : "";
                    adPreImpressionEntity.ad_load_type = syncLoadParams.getAdLoadType();
                    adPreImpressionEntity.ad_supply_times = -1;
                } else {
                    // reset() runs before getSupplyTimes(), and both run on the executor thread.
                    // This path then reads getAdDataSupplyTimes(), the value it just set.
                    // logImpression2 and logAdFailed2 read getSupplyQuantityTimes() instead, and
                    // nothing here copies one value into the other.
                    ShowSuccessRecorder.getInstance().reset();
                    syncLoadParams.setAdDataSupplyTimes(ShowSuccessRecorder.getInstance().getSupplyTimes());
                    // 补量次数大于0，则代表使用的是补量
                    adPreImpressionEntity.page_id = "startup_page_id";
                    adPreImpressionEntity.ad_load_type = syncLoadParams.getAdDataSupplyTimes() > 0 ? "cache_Buliang" : syncLoadParams.getAdLoadType();
                    adPreImpressionEntity.ad_supply_times = syncLoadParams.getAdDataSupplyTimes();
                }
                adPreImpressionEntity.page_type = "1";
                adPreImpressionEntity.ad_network_id = syncLoadParams.getDspName();
                adPreImpressionEntity.sale_type = syncLoadParams.getIsSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                adPreImpressionEntity.ad_position_id = syncLoadParams.getAdPositionId();
                adPreImpressionEntity.wake_type = String.valueOf(syncLoadParams.getWakeType());
                // The prefetch flag is sent as an int: 1 when the params report a prefetch, 0
                // otherwise.
                adPreImpressionEntity.is_prefetch = syncLoadParams.isPrefetch() ? 1 : 0;
                adPreImpressionEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";

                adPreImpressionEntity.ad_join_id = syncLoadParams.getUUId();

                if (DEBUG) {
                    Logger2.debug("UUID", "Ad_Pre_Impression: " + adPreImpressionEntity.ad_join_id);
                }

                adPreImpressionEntity.ad_idx_order = syncLoadParams.getAdIdxOrder();
                adPreImpressionEntity.ad_pathway = syncLoadParams.getAdPathway();
                adPreImpressionEntity.launch_type = syncLoadParams.getLaunchType();

                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                adPreImpressionEntity.event_params = params;
                if (syncLoadParams.getIsSdkAd()) {
                    adPreImpressionEntity.ad_type = "8";
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "AdPre: " + adPreImpressionEntity.launch_type + ",page: " + adPreImpressionEntity.page_id);
                }
                ReportCollector.adPreImpression(adPreImpressionEntity);
            }
        });
    }

    /**
     * Reports a download state using the caller's click type string. There is no transFields step,
     * so only the fields assigned here and those set by the DownloadEntity constructor are filled.
     */
    public static void logDownload2(final SyncLoadParams syncLoadParams, final String click_type_str) {
        if (DEBUG) {
            Logger2.log("Analytics", "logDownload() called with: syncLoadParams = [" + syncLoadParams + "], downloadState = [" + click_type_str + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logDownload() called with: adLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                DownloadEntity downloadEntity = new DownloadEntity(click_type_str);
                downloadEntity.ad_join_id = syncLoadParams.getUUId();
                downloadEntity.ad_id = syncLoadParams.getAdId();
                downloadEntity.ad_idea_id = syncLoadParams.getAdIdeaId();
                downloadEntity.ad_position_id = syncLoadParams.getAdPositionId();
                // Set first from the ternary, then set again inside the block below from the same
                // bean, so the value sent is that bean's charge_type. ad_owner_id is filled only
                // when a report info bean exists.
                downloadEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                downloadEntity.ad_network_id = syncLoadParams.getDspName();
                Map<String, String> reportParams = new HashMap<>();
                reportParams.put("abcode", GlobalAdConfig.getUserId());
                downloadEntity.event_params = reportParams;
                if (syncLoadParams.getReportInfoBean() != null) {
                    ReportInfoBean reportInfoBean = syncLoadParams.getReportInfoBean();
                    downloadEntity.ad_owner_id = reportInfoBean.ad_owner_id;
                    downloadEntity.charge_type = reportInfoBean.charge_type;
                }
                ReportCollector.download2(downloadEntity);
            }
        });
    }

    /**
     * Reports a view impression with the caller's page id and impression type, not a config
     * lookup. A null syncLoadParams returns without any debug log, unlike the other builders. The
     * load type always comes straight from the params, with no supply-count rule.
     */
    public static void logViewImpression2(final SyncLoadParams syncLoadParams, final String page_id, final String impression_type) {
        if (DEBUG) {
            Logger2.log("Analytics", "logViewImpression() called with: syncLoadParams = [" + syncLoadParams + "], pageId = [" + page_id + "], type = [" + impression_type + "]");
        }
        if (syncLoadParams == null) {
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), null, null, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                ViewImpressionEntity impressionEntity = new ViewImpressionEntity(impression_type);
                BigDataEntity.transFields(impressionEntity, analyticsAdEntity);
                impressionEntity.ad_position_id = syncLoadParams.getAdPositionId();
                impressionEntity.page_id = page_id;
                impressionEntity.page_type = TextUtils.isEmpty(syncLoadParams.getPageType()) ? "1" : syncLoadParams.getPageType();
                impressionEntity.event_id = TextUtils.isEmpty(syncLoadParams.getEventId()) ? null : syncLoadParams.getEventId();
                impressionEntity.event_type = TextUtils.isEmpty(syncLoadParams.getEventType()) ? null : syncLoadParams.getEventType();
                impressionEntity.ad_load_type = syncLoadParams.getAdLoadType();
                impressionEntity.sale_type = syncLoadParams.isSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                impressionEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                impressionEntity.ad_network_id = syncLoadParams.getDspName();
                impressionEntity.wake_type = String.valueOf(syncLoadParams.getWakeType());
                impressionEntity.isNeedRecordCount = true;

                impressionEntity.ad_join_id = syncLoadParams.getUUId();

                impressionEntity.launch_type = syncLoadParams.getLaunchType();
                if (syncLoadParams.getIsSdkAd()) {
                    impressionEntity.ad_type = "8";
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "ViewImpression: " + impressionEntity.launch_type + ",page: " + impressionEntity.page_id);
                }

                ReportCollector.viewImpression2(impressionEntity);
            }
        });
    }

    /**
     * 构建跳转后打点信息
     *
     * @param syncLoadParams       广告数据实体类
     * @param pageId        页面id
     * @param eventId       事件id
     * @param eventParams   事件参数
     * @param jump_type     跳转类型
     */
    public static void logSuccessfulJump2(final SyncLoadParams syncLoadParams, final String pageId, final String eventId,
                                    final Map<String, String> eventParams, final String jump_type) {

        // Checked on the calling thread before anything else, including the null check and debug
        // logging. Any jump reported while NativeActivity is not showing is dropped silently.
        if (!NativeActivity.isShowing()) {
            return;
        }
        if (DEBUG) {
            Logger2.log("Analytics", "logSuccessfulJump() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), pageId, eventId, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                SuccessfulJumpEntity successfulJumpEntity = new SuccessfulJumpEntity();
                BigDataEntity.transFields(successfulJumpEntity, analyticsAdEntity);


                // Read once into a local variable, so the switch check, the config lookup and
                // ad_position_id all use the same value.
                String adPositionId = syncLoadParams.getAdPositionId();
                if (!FeatureSwitch.isEnabled(adPositionId)) {
                    LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(adPositionId);
                    successfulJumpEntity.page_id = configNode != null ? configNode.mPageId : "";
                } else {
                    successfulJumpEntity.page_id = "startup_page_id";
                }

                successfulJumpEntity.page_type = "1";
                successfulJumpEntity.ad_position_id = adPositionId;
                successfulJumpEntity.ad_join_id = syncLoadParams.getUUId();
                successfulJumpEntity.ad_network_id = syncLoadParams.getDspName();
                successfulJumpEntity.sale_type = syncLoadParams.isSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                successfulJumpEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                successfulJumpEntity.launch_type = syncLoadParams.getLaunchType();
                successfulJumpEntity.ad_load_type = syncLoadParams.getAdLoadType();
                successfulJumpEntity.wake_type = String.valueOf(syncLoadParams.getWakeType());
                successfulJumpEntity.isNeedRecordCount = true;

                // ab实验参数
                eventParams.put("abcode", GlobalAdConfig.getUserId());
                // eventParams must be non-null and mutable. put is called on the caller's own map
                // from the executor thread, and that same map object becomes event_params, so the
                // caller's map gains "abcode".
                successfulJumpEntity.event_params = eventParams;

                // A null or non-numeric jump_type such as "abc" throws inside the try. The
                // exception is caught and logged even when DEBUG is off, and jump_type keeps
                // whatever value it already had. The event is still reported.
                try {
                    successfulJumpEntity.jump_type = Integer.parseInt(jump_type);
                } catch (Exception e) {
                    Logger2.log("Analytics", e.toString());
                }

                if (DEBUG) {
                    Logger2.debug("launch_type", "SuccessfulJump: " + successfulJumpEntity.launch_type + ",page: " + successfulJumpEntity.page_id);
                }

                // 进行打点
                ReportCollector.successfulJump2(successfulJumpEntity);
            }
        });

    }

    /**
     * 打点“点击 关闭”事件
     */
    public static void logCloseClick(final SyncLoadParams syncLoadParams, final String eventId, final String eventType) {
        // Reports a close click as an ordinary ClickEntity through click2. Unlike logClick2, it
        // takes page_id from the config node and fixes page_type to "1". It sets neither
        // launch_type nor ad_type.
        if (DEBUG) {
            Logger2.log("Analytics", "logAdCloseClick() called with: syncLoadParams = [" + syncLoadParams + "], eventId = [" + eventId + "], eventType = [" + eventType + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logClick() called with: adLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), eventId, eventType, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                ClickEntity mClickEntity = new ClickEntity();
                BigDataEntity.transFields(mClickEntity, analyticsAdEntity);

                // The config lookup runs regardless of FeatureSwitch. Startup positions therefore
                // get the config node's page id here, not the fixed startup id used by the other
                // builders.
                LanvaLinNode configNode = AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                mClickEntity.page_id = configNode != null ? configNode.mPageId : "";
                mClickEntity.page_type = "1";
                mClickEntity.ad_network_id = syncLoadParams.getDspName();
                mClickEntity.ad_position_id = syncLoadParams.getAdPositionId();
                mClickEntity.ad_load_type = syncLoadParams.getAdLoadType();
                mClickEntity.sale_type = syncLoadParams.getIsSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                mClickEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                mClickEntity.ad_join_id = syncLoadParams.getUUId();
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                mClickEntity.event_params = params;
                mClickEntity.isNeedRecordCount = true;
                ReportCollector.click2(mClickEntity);
            }
        });
    }

    /**
     * 开机页延时广告 曝光打点
     */
    public static void logSplashImpression2(final SyncLoadParams syncLoadParams, final AdDataBean mAdDataBean, final String pageId) {
        // Reports the delayed splash impression with the caller's page id. In the same task it
        // then reports the tracking URLs, following the same URL rule as logImpression2.
        if (DEBUG) {
            Logger2.log("Analytics", "logSplashImpression() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logSplashImpression() called with: syncLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), null, null, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                SplashDelayImpEntity impressionEntity = new SplashDelayImpEntity();
                BigDataEntity.transFields(impressionEntity, analyticsAdEntity);
                impressionEntity.page_type = "1";
                impressionEntity.ad_position_id = syncLoadParams.getAdPositionId();
                impressionEntity.sale_type = syncLoadParams.getIsSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                impressionEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                impressionEntity.ad_network_id = syncLoadParams.getDspName();
                impressionEntity.wake_type = String.valueOf(syncLoadParams.getWakeType());
                impressionEntity.page_id = pageId;

                // Only the load type depends on the switch here; page_id always comes from the
                // caller. With the switch on, a supply count of 2 gives "cache_Buliang" and 0
                // keeps getAdLoadType().
                if (!FeatureSwitch.isEnabled(syncLoadParams.getAdPositionId())) {
                    impressionEntity.ad_load_type = syncLoadParams.getAdLoadType();
                } else {
                    impressionEntity.ad_load_type = syncLoadParams.getSupplyQuantityTimes() > 0 ? "cache_Buliang" : syncLoadParams.getAdLoadType();
                }
                impressionEntity.ad_join_id = syncLoadParams.getUUId();

                if (DEBUG) {
                    Logger2.debug("UUID", "Impression: " + impressionEntity.ad_join_id);
                }

                impressionEntity.ad_idx_order = syncLoadParams.getAdIdxOrder();
                impressionEntity.ad_pathway = syncLoadParams.getAdPathway();

                impressionEntity.launch_type = syncLoadParams.getLaunchType();
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                impressionEntity.event_params = params;
                if (syncLoadParams.getIsSdkAd()) {
                    impressionEntity.ad_type = "8";
                }
                if (DEBUG) {
                    Logger2.debug("launch_type", "Impression: " + impressionEntity.launch_type + ",page: " + impressionEntity.page_id);
                }
                ReportCollector.splashDelayImpression(impressionEntity);

                AdDataBean.RenderInfoBean renderInfoBean = mAdDataBean != null ? mAdDataBean.render_info : null;
                if (renderInfoBean != null) {
                    AdEventReporter.reportUrls(renderInfoBean.tracking_url, syncLoadParams, 0);
                }

            }
        });
    }

    /**
     * 开机页延时广告 点击打点
     */
    public static void logSplashDelayClick(final SyncLoadParams syncLoadParams, final String eventId, final String eventType, final String pageId, final String pageType) {
        // Builds the same fields as logClick2 but into a SplashDelayClickEntity, and hands it to
        // splashDelayClick instead of click2.
        if (DEBUG) {
            Logger2.log("Analytics", "logClick() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logClick() called with: syncLoadParams is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity analyticsAdEntity = null;
                if (syncLoadParams.getReportInfoBean() != null) {
                    analyticsAdEntity = ReportInfoBean.toAnalyticsAdEntity(syncLoadParams.getReportInfoBean(), eventId, eventType, syncLoadParams.getAdId(), syncLoadParams.getAdIdeaId(), null);
                }
                SplashDelayClickEntity mClickEntity = new SplashDelayClickEntity();
                BigDataEntity.transFields(mClickEntity, analyticsAdEntity);
                mClickEntity.event_id = eventId;
                mClickEntity.event_type = eventType;
                AdConfigAgent.getConfigNodeByPosition(syncLoadParams.getAdPositionId());
                mClickEntity.page_id = pageId;
                mClickEntity.page_type = pageType;
                mClickEntity.ad_position_id = syncLoadParams.getAdPositionId();
                mClickEntity.ad_join_id = syncLoadParams.getUUId();
                mClickEntity.ad_network_id = syncLoadParams.getDspName();

                mClickEntity.launch_type = syncLoadParams.getLaunchType();
                if (syncLoadParams.isSdkAd()) {
                    mClickEntity.ad_type = "8";
                }
                mClickEntity.sale_type = syncLoadParams.isSdkAd() ? "share" : syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().sale_type : "";
                mClickEntity.ad_load_type = syncLoadParams.getAdLoadType();
                mClickEntity.charge_type = syncLoadParams.getReportInfoBean() != null ? syncLoadParams.getReportInfoBean().charge_type : "";
                Map<String, String> params = new HashMap<>();
                params.put("abcode", GlobalAdConfig.getUserId());
                mClickEntity.event_params = params;
                mClickEntity.isNeedRecordCount = true;
                if (DEBUG) {
                    Logger2.debug("launch_type", "Click: " + mClickEntity.launch_type + ",page: " + mClickEntity.page_id);
                }
                ReportCollector.splashDelayClick(mClickEntity);
            }
        });
    }

    /**
     * Reports a click built entirely from the report bean through transFields, with the
     * record-count flag set. Unlike logClick2, no "abcode" params are added.
     */
    public static void logReportClick(AllReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.log("Analytics", "logClick() called with reportInfoBean = [" + reportInfoBean + "]");
        }
        if (reportInfoBean == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logClick() called with: reportInfoBean is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AllAnalyticsAdEntity allAnalyticsAdEntity = AllReportInfoBean.toAnalyticsAdEntity(reportInfoBean);
                ClickEntity mClickEntity = new ClickEntity();
                BigDataEntity.transFields(mClickEntity, allAnalyticsAdEntity);
                mClickEntity.isNeedRecordCount = true;
                ReportCollector.click2(mClickEntity);
            }
        });
    }

    /**
     * Reports an impression built only from the report bean. It sets no record-count flag and adds
     * no "abcode" params.
     */
    public static void logReportImpression(AllReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.log("Analytics", "logImpression() called with: reportInfoBean = [" + reportInfoBean + "]");
        }
        if (reportInfoBean == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logImpression() called with: reportInfoBean is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AllAnalyticsAdEntity allAnalyticsAdEntity = AllReportInfoBean.toAnalyticsAdEntity(reportInfoBean);
                ImpressionEntity impressionEntity = new ImpressionEntity();
                BigDataEntity.transFields(impressionEntity, allAnalyticsAdEntity);
                ReportCollector.impression(impressionEntity);
            }
        });
    }

    /**
     * Reports a view impression from the report bean with the fixed type "view_impression" and the
     * record-count flag set, but no "abcode" params.
     */
    public static void logReportViewImpression(AllReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.log("Analytics", "logViewImpression() called with: reportInfoBean = [" + reportInfoBean + "]");
        }
        if (reportInfoBean == null) {
            if (DEBUG) {
                Logger2.log("Analytics", "logViewImpression() called with: reportInfoBean is null");
            }
            return;
        }
        AsyncExecutor.execute("Analytics", new Runnable() {
            @Override
            public void run() {
                AllAnalyticsAdEntity allAnalyticsAdEntity = AllReportInfoBean.toAnalyticsAdEntity(reportInfoBean);
                ViewImpressionEntity impressionEntity = new ViewImpressionEntity("view_impression");
                BigDataEntity.transFields(impressionEntity, allAnalyticsAdEntity);
                impressionEntity.isNeedRecordCount = true;
                ReportCollector.viewImpression2(impressionEntity);
            }
        });
    }

}
