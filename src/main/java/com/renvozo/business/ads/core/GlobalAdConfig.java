/*
 * Holds the ad SDK's process-wide settings in static fields: the Application context, identity
 * strings, feature flags and per-ad-position maps of join ids, timer tasks and download receivers.
 * init stores the Application, and the methods that need a Context depend on it being called
 * first. Before that, they fall back to empty or false results: getAppVersion returns "", and
 * isAllowUseNetwork and hasStoragePermission return false. Getters return defaults for unset
 * values, such as "none" for the user id and "null" for an empty position id. The setters shown
 * ignore empty keys rather than storing them.
 */
package com.renvozo.business.ads.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.renvozo.business.ads.meitu.ui.generator.builder.ProgressBarBuilder;
import com.renvozo.business.ads.meitu.ui.generator.builder.ProgressBarShadeBuilder;

import logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adsource.AdSourceProvider;
import u8.CustomTimerTask;

/**
 * 广告SDK全局配置信息
 */
public final class GlobalAdConfig {

    /**
     * 是否打印debug日志
     */
    private static boolean DEBUG = Logger2.DEBUG;
    /**
     * Log tag for the Logger2.debug calls, which run only when DEBUG is true.
     */
    private static final String TAG = "MtbGlobalAdConfig";
    /**
     * 全局参数配置，是否初始化成功
     * <p>
     * 如果初始化成功, true, 否则false
     */
    private static volatile boolean sIsInitialized = false;
    /**
     * context 上下文
     */
    private static Application sApplication;
    /**
     * 广告版本号
     */
    private static String sdkVersion = "1.1.0";
    /**
     * 是否使用MtBrowser
     */
    private static boolean sMtBrowser = false;
    /**
     * 所有Id的默认值
     */
    private static String sDefaultId = "-1";
    /**
     * app 渠道号
     */
    private static String sChannelId;
    /**
     * 授权appKey
     */
    private static String sAppKey;
    /**
     * 分配给合作方的唯一用户ID，默认null
     */
    private static String sUserId;
    /**
     * 合作伙伴设置的扩展字段
     */
    private static String sExtraParams = "";
    /**
     * 实时上报国家策略地址，默认为null
     */
    private static String sPolicyUrl;
    /**
     * 实时上报业务地址，默认为null
     */
    private static String sStatsUrl;
    /**
     * 广告位id对应的业务ID
     */
    private static Map<String, String> adJoinIds = new HashMap<>();
    /**
     * 是否跳过参数检查，默认false
     */
    private static boolean sSkipCheck = false;
    /**
     * 是否启用广告，默认true
     */
    private static boolean sEnableAds = true;
    /**
     * 设置指定城市id
     */
    private static String sCityId;
    /**
     * 点击的广告位id
     */
    private static String sClickAdPositionId;
    /**
     * 后台广告位id列表
     */
    private static List<String> sBackgroundPositionIds = new ArrayList<>();
    /**
     * 是否需要缓存热启广告位广告数据，默认false
     */
    private static boolean sNeedCacheHotshotBackgroundAdData = false;
    private static int sRetryCount = 1;
    /**
     * 广告位id对应的定时任务，key-adPositionId, value-task
     */
    private static Map<String, CustomTimerTask> sTimerTasks = new HashMap<>();
    /**
     * 定位监听
     */
    private static LocationListener sLocationListener;
    /**
     * Both clearCache and getCacheUserId check this for null before using it.
     */
    private static AdSourceProvider cacheController;
    /**
     * Public mutable maps keyed by string, so other classes read and write them directly rather
     * than through accessors.
     */
    public static Map<String, ProgressBarBuilder.DownloadReceiver> sProgressBarDownloadReceivers = new HashMap<>();
    public static Map<String, ProgressBarShadeBuilder.DownloadReceiver> sProgressBarShadeDownloadReceivers = new HashMap<>();

    /**
     * 获取分配给合作方的唯一用户ID
     *
     * @return 用户ID，为空时返回"none"
     */
    public static String getUserId() {
        // TextUtils.isEmpty treats null and "" alike, so both come back as "none".
        if (TextUtils.isEmpty(sUserId)) {
            return "none";
        }
        return sUserId;
    }

    /**
     * 获取广告位对应的业务ID
     *
     * @return 业务ID，广告位id为空时返回"null"
     */
    public static String getAdJoinId(String adPositionId) {
        // A non-empty position with no mapping returns Java null. An empty or null position
        // returns the four-letter string "null", so callers can see either result.
        if (!TextUtils.isEmpty(adPositionId)) {
            return adJoinIds.get(adPositionId);
        }
        return "null";
    }

    /**
     * @return 始终为null
     */
    public static String clearCache() {
        // The result of getDefaultSource is discarded; the method returns null whether or not a
        // controller exists.
        if (cacheController != null) {
            cacheController.getDefaultSource();
        }
        return null;
    }

    /**
     * 获取广告SDK的版本
     *
     * @return 广告版本号
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Called once by the app's start: the ad SDK works from then on. sIsInitialized stays as it
     * is: the SDK reads isInitialized() as "ads switched off" (AdAgent, MtbDataManager, AdAnalytics'
     * ad_sdk_status).
     */
    public static void init(Application application) {
        // getApplication, getAppVersion, isAllowUseNetwork, hasStoragePermission and
        // removeLocationListener all read this field.
        sApplication = application;
    }

    /** The app's version name, or "" when it can't be read. */
    public static String getAppVersion() {
        // Guards against a call made before init; without it, the next line would throw a
        // NullPointerException.
        if (sApplication == null) {
            return "";
        }
        try {
            // Flag 0 asks for no extra package details; the app's own package is looked up just to
            // read versionName.
            return sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Base URL of the ad API that request paths are resolved against. */
    public static String getApiBaseUrl() {
        return "https://api.ad.example/";
    }

    /** Ad requests go out only once the app has started the SDK and ads are on. */
    public static boolean isAllowUseNetwork() {
        // Because sEnableAds starts as true, this becomes true as soon as init has stored a
        // non-null Application.
        return sApplication != null && sEnableAds;
    }

    /**
     * 获取全局应用Context
     *
     * @return 返回全局应用Aplication
     */
    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Returns the internal list itself as a raw List, so a caller's changes alter the shared
     * configuration.
     */
    public static List getBackgroundPositionIds() {
        if (DEBUG) {
            Logger2.debug(TAG, "getBackgroundPositionIds() called sBackgroundPositionIds:" + sBackgroundPositionIds);
        }
        return sBackgroundPositionIds;
    }

    /**
     * 实时上报业务地址
     *
     * @return
     */
    public static String getStatsUrl() {
        return sStatsUrl;
    }

    /**
     * 获取app渠道号
     *
     * @return app渠道号
     */
    public static String getChannelId() {
        return sChannelId;
    }

    /**
     * 获取授权appKey
     *
     * @return appKey
     */
    public static String getAppKey() {
        return sAppKey;
    }

    public static String getClickAdPositionId() {
        if (DEBUG) {
            Logger2.debug(TAG, "getClickAdPositionId() called");
        }
        return sClickAdPositionId;
    }

    /**
     * 实时上报国家策略地址
     *
     * @return
     */
    public static String getPolicyUrl() {
        return sPolicyUrl;
    }

    public static String getExtraParams() {
        return sExtraParams;
    }

    /**
     * 是否使用MtBrowser
     *
     * @return 默认false
     */
    public static boolean isMtBrowser() {
        if (DEBUG) {
            Logger2.debug(TAG, "getMtBrowser isMtBrowser " + sMtBrowser);
        }
        return sMtBrowser;
    }

    /**
     * Returns the controller's name, or null when no controller is set.
     */
    public static String getCacheUserId() {
        if (cacheController == null) {
            return null;
        }
        return cacheController.getName();
    }

    /**
     * Returns null for an empty position id or for a position with no registered task.
     */
    public static CustomTimerTask getTimerTask(String adPositionId) {
        if (DEBUG) {
            Logger2.debug(TAG, "getTimerTask() called with: adPositionId = [" + adPositionId + "]");
        }
        if (!TextUtils.isEmpty(adPositionId) && sTimerTasks != null) {
            return sTimerTasks.get(adPositionId);
        }
        return null;
    }

    /**
     * 获取指定城市ID
     *
     * @return
     */
    public static String getCityId() {
        return sCityId;
    }

    /**
     * 是否有存储权限
     *
     * @return
     */
    public static boolean hasStoragePermission() {
        // The first conjunct short-circuits, so checkSelfPermission never receives a null Context.
        // Both read and write permissions must be granted; if either is missing, the result is
        // false.
        return sApplication != null
                && ContextCompat.checkSelfPermission(sApplication, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(sApplication, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEnableAds() {
        return sEnableAds;
    }

    /**
     * 是否初始化成功
     *
     * @return true表示已初始化成功
     */
    public static boolean isInitialized() {
        return sIsInitialized;
    }

    public static boolean isNeedCacheHotshotBackgroundAdData() {
        if (DEBUG) {
            Logger2.debug(TAG, "needCacheHotshotBackgroundAdData() called with: sNeedCacheHotshotBackgroundAdData = [" + sNeedCacheHotshotBackgroundAdData + "]");
        }
        return sNeedCacheHotshotBackgroundAdData;
    }

    public static void removeLocationListener() {
        if (DEBUG) {
            Logger2.debug(TAG, "removeLocationListener() called");
        }
        // Does nothing when no listener is stored. The field keeps its value after unregistering.
        if (sLocationListener != null) {
            ((LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sLocationListener);
        }
    }

    /**
     * 设置广告位业务ID
     *
     * @param adJoinId
     */
    public static void setAdJoinId(String adPositionId, String adJoinId) {
        if (DEBUG) {
            Logger2.debug(TAG, "setAdJoinId() adPositionId = [" + adPositionId + "], adJoinId = [" + adJoinId + "]");
        }
        // An empty position or join id is silently ignored, so any earlier mapping stays. A
        // repeated position overwrites its previous join id.
        if (!TextUtils.isEmpty(adPositionId) && !TextUtils.isEmpty(adJoinId)) {
            adJoinIds.put(adPositionId, adJoinId);
        }
    }

    /**
     * 设置点击的广告位id
     */
    public static void setClickAdPositionId(String adPositionId) {
        if (DEBUG) {
            Logger2.debug(TAG, "setClickAdPositionId() called with: adPositionId = [" + adPositionId + "]");
        }
        // Stores the value without any check, so null or "" replaces the previous click position.
        sClickAdPositionId = adPositionId;
    }

    public static void setTimerTask(String adPositionId, CustomTimerTask timerTask) {
        if (DEBUG) {
            Logger2.debug(TAG, "setTimerTask() called with: adPositionId = [" + adPositionId + "], timerTask = [" + timerTask + "]");
        }
        // A second task for the same position replaces the first in the map. Null tasks and empty
        // positions are ignored.
        if (!TextUtils.isEmpty(adPositionId) && timerTask != null && sTimerTasks != null) {
            sTimerTasks.put(adPositionId, timerTask);
        }
    }
}
