/*
 * Builds and sends ad analytics reports. Each report method first sends any third-party tracking
 * URLs from a TrackingBean or URL array through AdEventReporter. It then sets fields on an
 * AllReportInfoBean or a ViewImpressionEntity and hands it to AdAnalytics or ReportCollector.
 * reportClickEvent and reportPlay change a copy made by copyBean, while reportImpression and
 * reportView write to the caller's bean directly. The static lastPlayTime carries state from one
 * reportPlay call to a later one, linking a start event to a duration calculation.
 */
package analytics.report;

import ads.analytics.AdAnalytics;
import ads.analytics.ReportCollector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.launch.HomeStyleHelper;

import entity.AnalyticsAdEntity;

import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ViewImpressionEntity;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.LanvaLinNode;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.meitu.data.AdParams;
import com.renvozo.mtcommunity.common.bean.TrackingBean;
import com.renvozo.pug.core.PugLog;

import report.AdEventReporter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import logging.Logger2;

/**
 * 上报辅助类
 */

public class ReportHelper {

    /**
     * Play position stored by the last reportPlay call with event id 13000, used by a later 13002
     * event to compute duration. It is one process-wide value, not kept per ad.
     */
    public static float lastPlayTime;

    /**
     * Overwrites load type, page type and page id on the given bean in place, so info must not be
     * null.
     */
    public static void setRealtimeLoad(AllReportInfoBean info, String pageId) {
        info.ad_load_type = "realtime";
        info.page_type = "1";
        info.page_id = pageId;
    }

    /**
     * Maps refreshType onto refresh_type: 0 becomes 1, any positive value becomes 2, and a
     * negative value leaves the field as it was. For example, 3 gives 2 and -1 skips the
     * assignment.
     */
    private static void setRefreshType(AllReportInfoBean report, int refreshType) {
        if (refreshType >= 0) {
            report.refresh_type = refreshType == 0 ? 1 : 2;
        }
    }

    /**
     * Sends the click tracking URLs, if there are any, then logs the click with the bean
     * unchanged. A null report throws at the log line because ad_id is read first.
     */
    public static void reportClick(AllReportInfoBean report, TrackingBean trackingBean) {
        Logger2.log("AdStatHelper  reportClick " + report.ad_id);
        if (trackingBean != null) {
            List<String> urls = trackingBean.getClick();
            if (urls != null) {
                AdEventReporter.reportUrls(urls);
            }
        }
        AdAnalytics.logReportClick(report);
    }


    /**
     * Uses the same URL step as reportClick but with impression URLs. refresh_type is set on the
     * caller's bean before logging, so the change remains after the call.
     */
    public static void reportImpression(AllReportInfoBean report, int refreshType, TrackingBean trackingBean) {
        Logger2.log("AdStatHelper  reportImpression " + report.ad_id);
        if (trackingBean != null) {
            List<String> urls = trackingBean.getImpression();
            if (urls != null) {
                AdEventReporter.reportUrls(urls);
            }
        }
        setRefreshType(report, refreshType);
        AdAnalytics.logReportImpression(report);
    }

    public static void reportView(AllReportInfoBean report, TrackingBean trackingBean) {
        Logger2.log("AdStatHelper  reportView " + report.ad_id);
        if (trackingBean != null) {
            List<String> urls = trackingBean.getView();
            if (urls != null) {
                AdEventReporter.reportUrls(urls);
            }
        }

        // Clears the event fields on the caller's own bean before logging, so they stay null for
        // any later report that reuses this bean.
        report.event_id = null;
        report.event_type = null;
        AdAnalytics.logReportViewImpression(report);
    }

    /**
     * Logs only when a config node exists for the position, the layout is non-null and the feature
     * switch for that position is off. The page id comes from the node, and the layout records its
     * show time after logging.
     */
    public static void reportViewImpressionIfShown(SyncLoadParams mSyncLoadParams, MtbBaseLayout rootView, String position) {
        LanvaLinNode node = AdConfigAgent.getConfigNodeByPosition(position);
        if (node != null && rootView != null && !FeatureSwitch.isEnabled(position)) {
            AdAnalytics
                    .logViewImpression2(mSyncLoadParams, node.mPageId, "view_impression");
            rootView.recordShowTime();
        }

    }

    public static void reportViewImpression(SyncLoadParams params, String pageId) {
        // Delegates with no extra event parameters.
        reportViewImpressionWithParams(params, pageId, null);
    }

    public static void reportClickEvent(AllReportInfoBean aib, String eventId, String eventType, String pageId, String pageType) {
        // A null bean returns silently. Otherwise the event and page fields are overridden on a
        // copy, so the original keeps its values.
        if (aib == null) {
            return;
        }
        AllReportInfoBean bean = copyBean(aib);

        bean.event_id = eventId;
        bean.event_type = eventType;
        bean.page_type = pageType;
        bean.page_id = pageId;

        AdAnalytics.logReportClick(bean);
    }

    public static void reportPlay(AllReportInfoBean aib, String[] clickUrls, String eventId, int duration, float curTime) {
        // eventId must not be null, because equals is called on it below once aib is non-null.
        PugLog.printLevel1("AdStatHelper", "play " + eventId + "  " + duration + "  " + curTime);
        if (aib == null) {
            return;
        }
        // The given URL array is sent as-is through AdEventReporter before the play is logged.
        if (clickUrls != null) {
            List<String> urls = Arrays.asList(clickUrls);
            AdEventReporter.reportUrls(urls);
        }

        // Page is fixed to mt_feed_video with page type 4, whatever the source bean held.
        AllReportInfoBean bean = copyBean(aib);
        bean.event_id = eventId;
        bean.event_type = "1";
        bean.media_time = duration;
        bean.play_time = curTime;
        bean.ad_action = "play";
        if (eventId.equals("13000")) {
            lastPlayTime = curTime;
            bean.duration = 0;
        } else if (eventId.equals("13002")) {
            // Rounds the elapsed time to two decimals. For example, with curTime 12.3 and
            // lastPlayTime 2.0, (10.3 * 100) rounds to 1030, which gives 10.3. Any id other than
            // 13000 or 13002 gives 0.
            bean.duration = Math.round((curTime - lastPlayTime) * 100.0f) / 100.0;
        } else {
            bean.duration = 0;
        }

        bean.page_id = "mt_feed_video";
        bean.page_type = "4";

        AdAnalytics.logPlay2(bean);
    }

    public static void reportViewImpressionWithParams(SyncLoadParams params, String pageId, Map<String, String> eventParam) {
        if (params == null) {
            return;
        }

        // Stays null when there is no report info, in which case transFields receives null as its
        // source.
        AnalyticsAdEntity adStatisticsEntity = null;
        if (params.getReportInfoBean() != null) {
            adStatisticsEntity = ReportInfoBean.toAnalyticsAdEntity(params.getReportInfoBean(), null, null, params.getAdId(), params.getAdIdeaId(), null);
        }

        ViewImpressionEntity viewImpressionEntity = new ViewImpressionEntity("view_impression");
        BigDataEntity.transFields(viewImpressionEntity, adStatisticsEntity);
        viewImpressionEntity.ad_position_id = params.getAdPositionId();
        viewImpressionEntity.page_id = pageId;
        viewImpressionEntity.page_type = "1";
        viewImpressionEntity.ad_load_type = params.getAdLoadType();
        // SDK ads report share. A non-SDK ad without report info reports an empty string.
        viewImpressionEntity.sale_type = params.isSdkAd() ? "share" : params.getReportInfoBean() != null ? params.getReportInfoBean().sale_type : "";
        viewImpressionEntity.charge_type = params.getReportInfoBean() != null ? params.getReportInfoBean().charge_type : "";
        viewImpressionEntity.ad_network_id = params.getDspName();
        viewImpressionEntity.wake_type = String.valueOf(params.getWakeType());
        viewImpressionEntity.isNeedRecordCount = true;
        // The join id is looked up globally by position, not taken from the report bean.
        viewImpressionEntity.ad_join_id = GlobalAdConfig.getAdJoinId(params.getAdPositionId());
        // Extra parameters are merged into any map transFields already filled, and keys from
        // eventParam overwrite equal keys. If no map exists, the caller's own map is attached, so
        // later changes to it show up in the entity.
        if (eventParam != null) {
            if (viewImpressionEntity.event_params != null) {
                viewImpressionEntity.event_params.putAll(eventParam);
            } else {
                viewImpressionEntity.event_params = eventParam;
            }
        }

        ReportCollector.viewImpression2(viewImpressionEntity);
    }

    /**
     * Copies field by field and shallowly, so event_params and other reference fields are shared
     * with the source bean. A field of AllReportInfoBean is copied only if it is listed here.
     */
    public static AllReportInfoBean copyBean(@NonNull AllReportInfoBean aib) {
        AllReportInfoBean bean = new AllReportInfoBean();
        bean.app_key = aib.app_key;
        bean.app_version = aib.app_version;
        bean.os_type = aib.os_type;
        bean.channel = aib.channel;
        bean.imei = aib.imei;
        bean.mac_addr = aib.mac_addr;
        bean.os_version = aib.os_version;
        bean.sdk_version = aib.sdk_version;
        bean.device_model = aib.device_model;
        bean.resolution = aib.resolution;
        bean.carrier = aib.carrier;
        bean.network = aib.network;
        bean.language = aib.language;
        bean.page_id = aib.page_id;
        bean.ad_join_id = aib.ad_join_id;
        bean.ad_id = aib.ad_id;
        bean.ad_idea_id = aib.ad_idea_id;
        bean.ad_owner_id = aib.ad_owner_id;
        bean.ad_score = aib.ad_score;
        bean.ad_cost = aib.ad_cost;
        bean.ad_type = aib.ad_type;
        bean.ad_entity_type = aib.ad_entity_type;
        bean.ad_position_type = aib.ad_position_type;
        bean.ad_position_id = aib.ad_position_id;
        bean.ad_position_sub_id = aib.ad_position_sub_id;
        bean.ad_algo_id = aib.ad_algo_id;
        bean.country = aib.country;
        bean.city = aib.city;
        bean.iccid = aib.iccid;
        bean.uid = aib.uid;
        bean.timezone = aib.timezone;
        bean.local_ip = aib.local_ip;
        bean.is_root = aib.is_root;
        bean.page_type = aib.page_type;
        bean.event_id = aib.event_id;
        bean.event_type = aib.event_type;
        bean.event_params = aib.event_params;
        bean.ad_network_id = aib.ad_network_id;
        bean.launch_type = aib.launch_type;
        bean.duration = aib.duration;
        bean.ad_load_type = aib.ad_load_type;
        bean.sale_type = aib.sale_type;
        bean.create_time = aib.create_time;
        bean.province = aib.province;
        bean.charge_type = aib.charge_type;
        bean.ad_supply_times = aib.ad_supply_times;
        bean.refresh_type = aib.refresh_type;
        bean.cate_channel = aib.cate_channel;
        bean.ad_feed_type = aib.ad_feed_type;
        bean.is_1st_refresh = aib.is_1st_refresh;
        bean.ad_sub_position = aib.ad_sub_position;
        bean.action_times = aib.action_times;
        bean.media_time = aib.media_time;
        bean.play_time = aib.play_time;
        bean.wake_type = aib.wake_type;
        bean.gid = aib.gid;
        bean.android_id = aib.android_id;
        bean.device_brand = aib.device_brand;
        bean.is_prefetch = aib.is_prefetch;
        bean.data_id = aib.data_id;
        bean.refresh_num = aib.refresh_num;
        bean.jump_type = aib.jump_type;
        bean.resolution_logical = aib.resolution_logical;
        bean.ad_idx_order = aib.ad_idx_order;
        bean.ad_pathway = aib.ad_pathway;
        bean.error_code = aib.error_code;
        bean.is_adpreview = aib.is_adpreview;
        bean.ad_bid = aib.ad_bid;
        bean.convert_target = aib.convert_target;
        bean.is_privacy = aib.is_privacy;
        return bean;
    }

    /**
     * Always returns a new AdParams. A null bean gives one with nothing set; otherwise the ids and
     * a subset of report fields are carried over in a fresh ReportInfoBean.
     */
    public static AdParams toAdParams(@Nullable AllReportInfoBean aib) {
        AdParams adParams = new AdParams();
        if (aib != null) {
            adParams.setAdId(aib.ad_id);
            adParams.setIdeaId(aib.ad_idea_id);
            adParams.setAdJoinId(aib.ad_join_id);
            adParams.setAdPositionId(aib.ad_position_id);
            ReportInfoBean reportInfoBean = new ReportInfoBean();
            reportInfoBean.convert_target = aib.convert_target;
            reportInfoBean.ad_owner_id = aib.ad_owner_id;
            reportInfoBean.ad_cost = aib.ad_cost;
            reportInfoBean.ad_algo_id = aib.ad_algo_id;
            reportInfoBean.charge_type = aib.charge_type;
            reportInfoBean.ad_network_id = aib.ad_network_id;

            adParams.setReportInfo(reportInfoBean);
        }

        return adParams;
    }

    /**
     * Only 2 maps to a Save&Share page id, and the home page style picks which of its two variants
     * is used. Every other value, including 0 or a negative one, gives mt_feed.
     */
    public static String getPageId(int pageId) {
        switch (pageId) {
            case 2:
                return HomeStyleHelper.shouldUseNewHomePage() ?
                        "mt_Save&Share_feed" : "mt_Save&Share_ad&feed";
            default:
                return "mt_feed";
        }
    }

}
