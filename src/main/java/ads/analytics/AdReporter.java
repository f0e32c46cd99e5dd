/*
 * Builds server-side statistics entities and hands each to the matching ReportCollector method.
 * The events covered are ad loads, material fetches, setting fetches, install package lists,
 * third-party fallbacks and view impression closes. Each method takes one clock reading and
 * derives load_duration from it and a caller-given start time, except reportMaterial2, which uses
 * a caller-given end time. Each then fills fixed defaults and lets the report_info of an
 * AdDataBean, or the ReportInfoBean of SyncLoadParams, overwrite them. No per-call state is kept
 * between calls, so the methods may be called in any order.
 */
package ads.analytics;

import app.ads.sdk.SdkResponseInfo;
import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.analytics.common.entities.server.DspEntity;
import com.renvozo.business.ads.analytics.common.entities.server.InstallPackageEntity;
import com.renvozo.business.ads.analytics.common.entities.server.LoadEntity;
import com.renvozo.business.ads.analytics.common.entities.server.MaterialEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ServerEntity;
import com.renvozo.business.ads.analytics.common.entities.server.SettingEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ThirdFailFallbackEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ViewImpressionCloseEntity;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;

import utils.CollectionUtils;
import logging.Logger2;

import java.util.List;

/**
 * Holds only static methods; its fields are the debug flag read once from Logger2 and the log tag.
 */
public final class AdReporter {

    private static final boolean DEBUG = Logger2.DEBUG;
    private static String TAG = "Report";

    /**
     * Reports one ad load step. adActionEnum picks the path: DSP builds a DspEntity for
     * ReportCollector.dsp2, and any other action builds a LoadEntity named by
     * adActionEnum.getAdActionName() for ReportCollector.load2. syncLoadParams must not be null,
     * since its UUID is read with no check.
     */
    public static void reportCpm2(MtbAnalyticConstants.MtbReportAdActionEnum adActionEnum, String adTag, long startTime, String adPositionId, int errorCode,
            AdDataBean adDataBean, SdkResponseInfo sdkResponseInfo, SyncLoadParams syncLoadParams) {
        if (DEBUG) {
            Logger2.d(TAG,
                    "reportCpm() called with: adActionEnum = [" + adActionEnum + "], adTag = [" + adTag + "], startTime = [" + startTime + "], adPositionId = [" + adPositionId +
                            "], errorCode = [" + errorCode + "], adDataBean = [" + adDataBean + "]" +
                            "], info = [" + sdkResponseInfo + "]");
        }
        // One clock reading serves as both log_time and the end of load_duration, so the two
        // agree; startTime 1000 and endTime 1350 give load_duration "350" and log_time "1350".
        long endTime = System.currentTimeMillis();
        ServerEntity loadEntity;
        // This test must match the one before dispatch, because the later cast depends on which
        // entity type was created here.
        if (adActionEnum == MtbAnalyticConstants.MtbReportAdActionEnum.DSP) {
            loadEntity = new DspEntity();
        } else {
            loadEntity = new LoadEntity(adActionEnum.getAdActionName());
        }
        loadEntity.ad_network_id = adTag;
        loadEntity.ad_position_id = adPositionId;
        loadEntity.load_duration = String.valueOf(endTime - startTime);
        loadEntity.code = errorCode;
        loadEntity.launch_type = MtbDataManager.HotStartupState.getStartupMode();
        // "share" and "8" are defaults only; both are replaced below when report_info is present.
        loadEntity.sale_type = "share";
        loadEntity.log_time = String.valueOf(endTime);
        loadEntity.ad_join_id = syncLoadParams.getUUId();
        loadEntity.ad_type = "8";

        // The SDK code and message are copied only when the SDK returned response info; otherwise
        // those fields keep the values the entity's constructor gave them.
        if (sdkResponseInfo != null) {
            loadEntity.sdk_code = sdkResponseInfo.sdk_code;
            loadEntity.sdk_msg = sdkResponseInfo.sdk_msg;
        }

        // A null adDataBean or null report_info keeps the defaults; otherwise owner, score, cost,
        // entity type, sale type and ad type all come from report_info.
        if (adDataBean != null && adDataBean.report_info != null) {
            loadEntity.ad_owner_id = adDataBean.report_info.ad_owner_id;
            loadEntity.ad_score = adDataBean.report_info.ad_score;
            loadEntity.ad_cost = adDataBean.report_info.ad_cost;
            loadEntity.ad_entity_type = adDataBean.report_info.ad_entity_type;
            loadEntity.sale_type = adDataBean.report_info.sale_type;
            loadEntity.ad_type = adDataBean.report_info.ad_type;
        }
        // 如果是 DSP 则进行 DSP 上报，否则执行默认的打点
        if (adActionEnum == MtbAnalyticConstants.MtbReportAdActionEnum.DSP) {
            // The cast holds because the same DSP test chose DspEntity above; every other action
            // produced a LoadEntity.
            ReportCollector.dsp2((DspEntity) loadEntity);
        } else {
            ReportCollector.load2((LoadEntity) loadEntity);
        }
    }

    /**
     * 上报安装包列表统计
     *
     * @param startTime              接口开始时间
     * @param installPackageListCode 安装包列表
     */
    public static void reportInstallPackage2(long startTime, String installPackageListCode) {
        if (DEBUG) {
            Logger2.d(TAG, "reportInstallPackage() called with: startTime = [" + startTime + "], installPackageListCode = [" + installPackageListCode + "]");
        }
        // The code is fixed to 200 and launch_type to 1, rather than read from the startup state
        // as in the other reports; only the duration and the list string vary per call.
        long endTime = System.currentTimeMillis();
        InstallPackageEntity installPackageEntity = new InstallPackageEntity();
        int code = 200;
        installPackageEntity.code = code;
        installPackageEntity.launch_type = 1;
        installPackageEntity.install_package_list = installPackageListCode;
        installPackageEntity.load_duration = String.valueOf(endTime - startTime);
        ReportCollector.installPackage2(installPackageEntity);
    }

    /**
     * 上报物料统计
     *
     * @param adNetWorkId    广告网络标识
     * @param adPositionId   广告位id
     * @param startTime      接口开始时间
     * @param endTime        接口结束时间
     * @param uploadSaleType 上报的售卖类型
     * @param adDataBean     接口回调的广告数据实体
     * @param errorCode      错误码
     * @param isFromCache    是否来源于缓存
     * @param syncLoadParams 请求广告参数
     * @param urlList        请求广告中包含的物料地址的信息
     */
    public static void reportMaterial2(String adNetWorkId, String adPositionId, long startTime, long endTime,
            String uploadSaleType, AdDataBean adDataBean, int errorCode, int isFromCache, SyncLoadParams syncLoadParams,
            List<String> urlList) {
        if (DEBUG) {
            Logger2.d(TAG, "reportMaterial() called with: adTag = [" + adNetWorkId + "], adPositionId = [" + adPositionId +
                    "], startTime = [" + startTime + "], uploadSaleType = [" + uploadSaleType + "], adDataBean = ["
                    + adDataBean + "], errorCode = [" + errorCode + "], isFromCache = ["
                    + isFromCache + "] endTime = [" + endTime + "] end - start = " + (endTime - startTime));
        }
        // load_duration uses the caller's endTime, while log_time uses the moment of reporting;
        // start 2000, end 2600 and a report at 3000 give load_duration "600" and log_time "3000".
        long current = System.currentTimeMillis();
        MaterialEntity materialEntity = new MaterialEntity();
        materialEntity.ad_network_id = adNetWorkId;
        materialEntity.ad_position_id = adPositionId;
        materialEntity.load_duration = String.valueOf(endTime - startTime);
        materialEntity.code = errorCode;
        materialEntity.launch_type = MtbDataManager.HotStartupState.getStartupMode();
        materialEntity.sale_type = uploadSaleType;
        materialEntity.log_time = String.valueOf(current);
        materialEntity.material_from_cache = isFromCache;
        materialEntity.ad_type = "8";
        // material_url is set to the list's toString form only when CollectionUtils.isEmpty says
        // the list has entries; otherwise it stays unset.
        if (!CollectionUtils.isEmpty(urlList)) {
            materialEntity.material_url = urlList.toString();
        }
        // syncLoadParams is optional here, unlike in reportCpm2; without it, ad_join_id stays
        // unset.
        if (syncLoadParams != null) {
            materialEntity.ad_join_id = syncLoadParams.getUUId();
        }
        // With report_info present, its ad_position_id replaces the caller's adPositionId, and
        // ad_id and idea_id are taken from adDataBean; without report_info, none of these are
        // copied.
        if (adDataBean != null && adDataBean.report_info != null) {
            materialEntity.ad_position_id = adDataBean.report_info.ad_position_id;
            materialEntity.ad_id = adDataBean.ad_id;
            materialEntity.ad_idea_id = adDataBean.idea_id;
            materialEntity.ad_owner_id = adDataBean.report_info.ad_owner_id;
            materialEntity.ad_score = adDataBean.report_info.ad_score;
            materialEntity.ad_cost = adDataBean.report_info.ad_cost;
            materialEntity.ad_entity_type = adDataBean.report_info.ad_entity_type;
            materialEntity.sale_type = adDataBean.report_info.sale_type;
            materialEntity.ad_type = adDataBean.report_info.ad_type;
        }
        ReportCollector.material2(materialEntity);
    }

    /**
     * 上报广告数据配置统计
     *
     * @param startTime 配置拉取的开始时间
     * @param errorCode 错误码
     * @param adJoinID  流程id
     */
    public static void reportSetting2(long startTime, int errorCode, String adJoinID) {
        if (DEBUG) {
            Logger2.d(TAG, "reportSetting() called with: startTime = [" + startTime + "], errorCode = [" + errorCode + "], adJoinID = [" + adJoinID + "]");
        }
        // No ad data is involved, so only timing, result code, startup mode and the join id are
        // filled before sending.
        long endTime = System.currentTimeMillis();
        SettingEntity settingEntity = new SettingEntity();
        settingEntity.load_duration = String.valueOf(endTime - startTime);
        settingEntity.code = errorCode;
        settingEntity.launch_type = MtbDataManager.HotStartupState.getStartupMode();
        settingEntity.log_time = String.valueOf(endTime);
        settingEntity.ad_join_id = adJoinID;

        ReportCollector.setting2(settingEntity);
    }

    /**
     * 记录三方最终失败落地方案的次数
     *
     * @param syncLoadParams 请求广告参数
     */
    public static void reportThirdFailFallback2(SyncLoadParams syncLoadParams, long startTime, String position) {
        if (DEBUG) {
            Logger2.d(TAG, "reportThirdFailFallback() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        // A null syncLoadParams ends the call with nothing reported, since ad_join_id comes from
        // it.
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.d(TAG, "reportThirdFailFallback() called with: syncLoadParams  is null,so return. ");
            }
            return;
        }
        ThirdFailFallbackEntity thirdFailFallbackEntity = new ThirdFailFallbackEntity();
        long current = System.currentTimeMillis();
        thirdFailFallbackEntity.ad_position_id = position;
        thirdFailFallbackEntity.load_duration = String.valueOf(current - startTime);
        // The code is always 0, and sale_type and ad_type are fixed values; only the position and
        // the duration come from the caller.
        thirdFailFallbackEntity.code = 0;
        thirdFailFallbackEntity.launch_type = MtbDataManager.HotStartupState.getStartupMode();
        thirdFailFallbackEntity.sale_type = "share";
        thirdFailFallbackEntity.log_time = String.valueOf(current);
        thirdFailFallbackEntity.ad_join_id = syncLoadParams.getUUId();
        thirdFailFallbackEntity.ad_type = "8";

        ReportCollector.thirdFailFallback(thirdFailFallbackEntity);
    }

    /**
     * 上报可触达曝光失败和成功信息
     *
     * @param syncLoadParams 请求广告参数
     */
    public static void reportViewImpressionClose2(SyncLoadParams syncLoadParams) {
        if (DEBUG) {
            Logger2.d(TAG, "reportViewImpressionClose() called with: syncLoadParams = [" + syncLoadParams + "]");
        }
        // A null syncLoadParams sends nothing, because every identifier of this event is read from
        // it.
        if (syncLoadParams == null) {
            if (DEBUG) {
                Logger2.d(TAG, "reportViewImpressionClose() called with: syncLoadParams = null");
            }
            return;
        }

        // No timing fields are set for this event; position, network, ad, idea and join ids all
        // come from syncLoadParams.
        ViewImpressionCloseEntity entity = new ViewImpressionCloseEntity();
        entity.ad_position_id = syncLoadParams.getAdPositionId();
        entity.ad_network_id = syncLoadParams.getDspName();
        entity.ad_id = syncLoadParams.getAdId();
        entity.ad_idea_id = syncLoadParams.getAdIdeaId();
        entity.ad_join_id = syncLoadParams.getUUId();
        entity.launch_type = MtbDataManager.HotStartupState.getStartupMode();
        ReportInfoBean reportInfoBean = syncLoadParams.getReportInfoBean();
        // Without a report bean, owner, score, cost, ad type, entity type and sale type stay
        // unset.
        if (reportInfoBean != null) {
            entity.ad_owner_id = reportInfoBean.ad_owner_id;
            entity.ad_score = reportInfoBean.ad_score;
            entity.ad_cost = reportInfoBean.ad_cost;
            entity.ad_type = reportInfoBean.ad_type;
            entity.ad_entity_type = reportInfoBean.ad_entity_type;
            // SDK ads always report "share", whatever sale_type the report bean holds.
            entity.sale_type = syncLoadParams.getIsSdkAd() ? "share" : reportInfoBean.sale_type;
        }
        ReportCollector.viewImpressionClose(entity);
    }
}
