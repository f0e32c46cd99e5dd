/*
 * Sits between the report builders and the StatisticsImpl dispatcher. Each reporting method takes
 * one finished entity and first runs fillCommonInfo on it, which adds region data, identifiers
 * passed through AdBlacklist, the oaid and the privacy flag. It then passes the entity to the
 * matching StatisticsImpl handler and logs it when debug is on. fillCommonInfo also fires
 * StatisticsImpl.onComplete before each dispatch, and it counts big-data entities that ask for it
 * in AdReportCountCache. Entities are changed in place, so the caller's object holds the filled
 * fields afterwards.
 */
package ads.analytics;

import com.renvozo.business.ads.analytics.common.entities.BaseEntity;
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
import com.renvozo.business.ads.analytics.common.entities.server.DspEntity;
import com.renvozo.business.ads.analytics.common.entities.server.InstallPackageEntity;
import com.renvozo.business.ads.analytics.common.entities.server.LoadEntity;
import com.renvozo.business.ads.analytics.common.entities.server.MaterialEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ServerEntity;
import com.renvozo.business.ads.analytics.common.entities.server.SettingEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ThirdFailFallbackEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ViewImpressionCloseEntity;
import com.renvozo.business.ads.core.AdBlacklist;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.SettingsBean;

import app.analytics2.EntityUtils;
import app.settings.SettingsManager;
import device.OaidHolder;
import logging.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点数据分析的包装类，设置统一的参数
 */
public class ReportCollector {

    /**
     * Logging runs after dispatch, so debug output shows each entity with its common fields
     * filled.
     */
    protected static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 打点广告接口请求失败的信息
     *
     * @param adFailedEntity 打点封装实体
     */
    public static void adFailed2(AdFailedEntity adFailedEntity) {
        // The common fields must be filled before dispatch, because listeners receive this same
        // object.
        fillCommonInfo(adFailedEntity);
        StatisticsImpl.getInstance().onAdFailed(adFailedEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "adFailed() called with: entity = [" + adFailedEntity + "]");
        }
    }

    /**
     * 打点预请求
     *
     * @param adPreImpressionEntity 预请求打点信息
     */
    protected static void adPreImpression(AdPreImpressionEntity adPreImpressionEntity) {
        // Kept protected, so only code in this package or in subclasses can send pre-impression
        // request events.
        fillCommonInfo(adPreImpressionEntity);
        StatisticsImpl.getInstance().onAdPreImpression(adPreImpressionEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "adPreImp() called with: entity = [" + adPreImpressionEntity + "]");
        }
    }

    /**
     * 为可触达曝光打点添加 abcode 参数
     */
    private static void addAbCode(ViewImpressionEntity viewImpressionEntity){
        // A null entity is ignored. An existing event_params map gets the "abcode" key added or
        // replaced, so other parameters survive. A null map is replaced by a new HashMap holding
        // only abcode; in both cases the value is GlobalAdConfig.getUserId().
        if (viewImpressionEntity != null) {
            if (viewImpressionEntity.event_params == null) {
                Map<String, String> map = new HashMap<>();
                map.put("abcode", GlobalAdConfig.getUserId());
                viewImpressionEntity.event_params = map;
            } else {
                viewImpressionEntity.event_params.put("abcode", GlobalAdConfig.getUserId());
            }
        }
    }

    /**
     * 打点广告受到点击的信息
     *
     * @param clickEntity 发生点击时的打点封装实体
     */
    public static void click2(ClickEntity clickEntity) {
        // The click entity gets the same common fields as every other report before listeners see
        // it.
        fillCommonInfo(clickEntity);
        StatisticsImpl.getInstance().onClick(clickEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "click() called with: entity = [" + clickEntity + "]");
        }
    }

    /**
     * 打点闪屏延时点击参数
     *
     * @param splashDelayClickEntity 打点
     */
    public static void splashDelayClick(SplashDelayClickEntity splashDelayClickEntity) {
        fillCommonInfo(splashDelayClickEntity);
        StatisticsImpl.getInstance().onSplashDelayClick(splashDelayClickEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "click() called with: entity = [" + splashDelayClickEntity + "]");
        }
    }

    /**
     * 打点下载统计
     *
     * @param entity 打点封装实体
     */
    public static void download2(DownloadEntity entity) {
        // Download events take the big-data branch of fillCommonInfo when DownloadEntity is a
        // BigDataEntity, which decides whether it is counted.
        fillCommonInfo(entity);
        StatisticsImpl.getInstance().onDownload(entity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "download() called with: entity = [" + entity + "]");
        }
    }

    /**
     * 打点 dsp 统计
     *
     * @param dspEntity 打点封装实体
     */
    public static void dsp2(DspEntity dspEntity) {
        fillCommonInfo(dspEntity);
        // Reached from AdReporter.reportCpm2 for the DSP action only.
        StatisticsImpl.getInstance().onDsp(dspEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "dsp() called with: entity = [" + dspEntity + "]");
        }
    }

    /**
     * 打点展现统计
     *
     * @param impressionEntity 打点封装实体
     */
    public static void impression(ImpressionEntity impressionEntity) {
        // Impression entities are filled first, so a report-count entry is added before dispatch
        // when isNeedRecordCount is set.
        fillCommonInfo(impressionEntity);
        StatisticsImpl.getInstance().onImpression(impressionEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "imp() called with: entity = [" + impressionEntity + "]");
        }
    }

    /**
     * 打点闪屏延时展现事件
     *
     * @param splashDelayImpEntity 必要参数
     */
    public static void splashDelayImpression(SplashDelayImpEntity splashDelayImpEntity) {
        // Delayed splash impressions travel the same path as ordinary impressions but reach a
        // separate listener handler.
        fillCommonInfo(splashDelayImpEntity);
        StatisticsImpl.getInstance().onSplashDelayImpression(splashDelayImpEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "imp() called with: entity = [" + splashDelayImpEntity + "]");
        }
    }

    /**
     * 上报安装包列表
     * 打点格式：InstallPackageEntity
     *
     * @param installPackageEntity 打点封装实体
     */
    public static void installPackage2(InstallPackageEntity installPackageEntity) {
        fillCommonInfo(installPackageEntity);
        // Reached from AdReporter.reportInstallPackage2; as a server entity, it gets only
        // device_id filtering in the type-specific step.
        StatisticsImpl.getInstance().onInstallPackage(installPackageEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "installPackage() called with: entity = [" + installPackageEntity + "]");
        }
    }

    /**
     * 填充公用信息
     */
    static void fillCommonInfo(BaseEntity entity) {
        // When location is blocked, all three region fields get the fixed "999999" value.
        // Otherwise they are copied from SettingsManager's region bean, and a null bean leaves
        // whatever the entity already held.
        if (AdBlacklist.isBlocked("location")) {
            entity.city = "999999";
            entity.country = "999999";
            entity.province = "999999";
        } else {
            SettingsBean.RegionBean regionBean = SettingsManager.getRegionBean();
            if (regionBean != null) {
                entity.city = regionBean.city;
                entity.country = regionBean.country;
                entity.province = regionBean.province;
            }
        }

        // This runs once per report, before the entity itself is dispatched.
        StatisticsImpl.getInstance().onComplete();

        // 针对隐私策略进行统一处理 begin
        if (BigDataEntity.class.isInstance(entity)) {
            BigDataEntity bigDataEntity = (BigDataEntity) entity;
            // Only big-data entities that ask for it are added to AdReportCountCache, once per
            // report call.
            if (bigDataEntity.isNeedRecordCount) {
                AdReportCountCache.addReportCount(bigDataEntity);
            }
            // Each identifier goes through AdBlacklist.resolveAdId with its key and current value,
            // and the result replaces the field.
            bigDataEntity.android_id = AdBlacklist.resolveAdId("android_id", bigDataEntity.android_id);
            bigDataEntity.iccid = AdBlacklist.resolveAdId("iccid", bigDataEntity.iccid);

            // 启动标志的获取
            bigDataEntity.launch_session_id = EntityUtils.getLaunchSessionId();
        } else if (ServerEntity.class.isInstance(entity)) {
            // Server entities get only device_id resolved here; an entity that is neither type
            // skips both branches but still gets the shared fields below.
            ServerEntity serverEntity = (ServerEntity) entity;
            serverEntity.device_id = AdBlacklist.resolveAdId("device_id", serverEntity.device_id);
        }

        // These fields belong to BaseEntity, so they are resolved for every entity type.
        entity.mac_addr = AdBlacklist.resolveAdId("mac_addr", entity.mac_addr);
        entity.network = AdBlacklist.resolveAdId("network", entity.network);
        entity.carrier = AdBlacklist.resolveAdId("carrier", entity.carrier);
        entity.imei = AdBlacklist.resolveAdId("imei", entity.imei);
        entity.local_ip = AdBlacklist.resolveAdId("local_ip", entity.local_ip);
        // The oaid is copied from OaidHolder as it is, without going through resolveAdId, and it
        // overwrites any value the caller set.
        entity.oaid = OaidHolder.oaid;
        entity.is_privacy = AdBlacklist.getEnabledValue();
        // 针对隐私策略进行统一处理 end
    }

    /**
     * 启动打点
     * 打点格式：LaunchEntity
     *
     * @param launchEntity 打点封装实体
     */
    public static void launch2(LaunchEntity launchEntity) {
        // Launch entities follow the big-data branch when LaunchEntity is a BigDataEntity and so
        // receive launch_session_id.
        fillCommonInfo(launchEntity);
        StatisticsImpl.getInstance().onLaunch(launchEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "launch() called with: entity = [" + launchEntity + "]");
        }
    }

    /**
     * 加载打点
     * 打点格式：LoadEntity
     *
     * @param loadEntity 打点封装实体
     */
    public static void load2(LoadEntity loadEntity) {
        // AdReporter.reportCpm2 sends every non-DSP load here.
        fillCommonInfo(loadEntity);
        StatisticsImpl.getInstance().onLoad(loadEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "load() called with: entity = [" + loadEntity + "]");
        }
    }

    /**
     * 物料请求统计
     * 打点格式：MaterialEntity
     *
     * @param materialEntity 物料请求打点封装实体
     */
    public static void material2(MaterialEntity materialEntity) {
        // Reached from AdReporter.reportMaterial2 once material fields and any report_info
        // overrides are set.
        fillCommonInfo(materialEntity);
        StatisticsImpl.getInstance().onMaterial(materialEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "material() called with: entity = [" + materialEntity + "]");
        }
    }

    /**
     * 视频播放时的打点
     * 打点格式：PlayEntity
     *
     * @param playEntity 视频播放的打点封装实体
     */
    public static void play2(PlayEntity playEntity) {
        // Play events get the same common fields and dispatch order as the others.
        fillCommonInfo(playEntity);
        StatisticsImpl.getInstance().onPlay(playEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "play() called with: entity = [" + playEntity + "]");
        }
    }

    /**
     * 预展现打点
     * 打点格式：PreImpressionEntity
     *
     * @param preImpressionEntity 打点封装实体
     */
    protected static void preImpression(PreImpressionEntity preImpressionEntity) {
        // Kept protected, like adPreImpression.
        fillCommonInfo(preImpressionEntity);
        StatisticsImpl.getInstance().onPreImpression(preImpressionEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "preImp() called with: entity = [" + preImpressionEntity + "]");
        }
    }

    /**
     * 记录三方最终失败落地方案的次数
     * 打点格式：ThirdFailFallbackEntity
     *
     * @param thirdFailFallbackEntity 三方最终失败落地方案的次数打点实体
     */
    public static void thirdFailFallback(ThirdFailFallbackEntity thirdFailFallbackEntity) {
        // Reached from AdReporter.reportThirdFailFallback2, which sends nothing when its
        // SyncLoadParams is null.
        fillCommonInfo(thirdFailFallbackEntity);
        StatisticsImpl.getInstance().onThirdFailFallback(thirdFailFallbackEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "reportThirdFailFallback() called with: entity = [" + thirdFailFallbackEntity + "]");
        }
    }

    /**
     * 上报广告数据配置统计
     *
     * @param settingEntity 广告数据配置统计实体
     */
    public static void setting2(SettingEntity settingEntity) {
        // Reached from AdReporter.reportSetting2.
        fillCommonInfo(settingEntity);
        StatisticsImpl.getInstance().onSetting(settingEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "setting() called with: entity = [" + settingEntity + "]");
        }
    }

    /**
     * 打点专门针对外跳能否成功的统计
     * 打点格式：SuccessfulJumpEntity
     *
     * @param successfulJumpEntity 外跳是否成功的打点实体
     */
    public static void successfulJump2(SuccessfulJumpEntity successfulJumpEntity) {
        // Jump results go through the same fill-then-dispatch order.
        fillCommonInfo(successfulJumpEntity);
        StatisticsImpl.getInstance().onSuccessfulJump(successfulJumpEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "successfulJump() called with: entity = [" + successfulJumpEntity + "]");
        }
    }

    /**
     * 可触达曝光统计
     * 打点格式：ViewImpressionEntity
     *
     * @param viewImpressionEntity 可触达统计参数
     */
    public static void viewImpression2(ViewImpressionEntity viewImpressionEntity) {
        fillCommonInfo(viewImpressionEntity);
        // abcode is added after the common fill and before dispatch, so listeners already see it
        // in event_params.
        addAbCode(viewImpressionEntity);
        StatisticsImpl.getInstance().onViewImpression(viewImpressionEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "viewImpression() called with: entity = [" + viewImpressionEntity + "]");
        }
    }

    /**
     * 可触达曝光失败和成功打点
     * 打点格式：ViewImpressionCloseEntity
     *
     * @param viewImpressionCloseEntity 可触达曝光失败和成功打点参数
     */
    public static void viewImpressionClose(ViewImpressionCloseEntity viewImpressionCloseEntity) {
        // Reached from AdReporter.reportViewImpressionClose2 once the ids from SyncLoadParams are
        // copied.
        fillCommonInfo(viewImpressionCloseEntity);
        StatisticsImpl.getInstance().onViewImpressionClose(viewImpressionCloseEntity);
        if (DEBUG) {
            Logger2.d("ReportCollector", "reportViewImpression() called with: entity = [" + viewImpressionCloseEntity + "]");
        }
    }

}
