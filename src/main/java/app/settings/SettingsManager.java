/*
 * Fetches server-issued ad settings, keeps them in memory and in preferences, and answers
 * configuration queries from them. fetchSetting lets only one request run at a time and hands a
 * SettingsTask the shared response handler. On success the task first passes the body to saveCache
 * and then calls handleResponse. saveCache persists the body, replaces the in-memory bean only
 * with genuinely parsed data, and updates the region and LRU sizes. It also triggers an async ad
 * load when new positions appear, and schedules a delayed refetch when no ad positions are
 * configured. Failures clear the in-flight flag and may schedule a delayed retry. Every getter
 * goes through getSettingsBean, which lazily loads from preferences and falls back to a default
 * bean.
 */
package app.settings;

import android.text.TextUtils;
import android.util.Log;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.SettingsBean;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import app.analytics2.EntityUtils;
import asyncload.AsyncLoadManager;
import app.ads.cache.MaterialCacheUtils;

import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import utils.GsonUtils;
import logging.Logger2;
import utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取服务器下发参数管理类.
 *
 */

public class SettingsManager {
    /**
     * Besides gating logs, this flag makes fetchSettingDelay switch to the short debug interval.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 1800000 ms is 30 minutes between delayed fetches.
     */
    private static final int DEFAULT_INTERVAL_TIME_RUN_FETCH_SETTING = 1800000;    // 默认请求setting间隔
    /**
     * 60000 ms is one minute, used instead of the normal interval while DEBUG is on.
     */
    private static final int DEFAULT_INTERVAL_TIME_RUN_FETCH_SETTING_DEBUG = 60000;   // 测试期间间隔
    /**
     * Delay passed to fetchSettingDelay's scheduled runnable; fetchSettingDelay overwrites it with
     * the debug value whenever it runs with DEBUG on, and nothing restores it.
     */
    private static int sIntervalTimeRunFetchSetting = DEFAULT_INTERVAL_TIME_RUN_FETCH_SETTING;


    /**
     * In-flight guard. It is set under the class lock in fetchSetting and cleared without the lock
     * in either callback, so at most one settings request is started until a callback runs.
     */
    private static volatile boolean mIsRequest = false;
    /**
     * Holds only non-default (successfully parsed) settings; stays null until a cached or fetched
     * body parses, so getSettingsBean re-reads preferences until then.
     */
    private static SettingsBean mSettingsBean;  // 缓存数据
    /**
     * Reassigned on every saveCache from the newly parsed bean; when null, getRegionBean rebuilds
     * it from the stored region JSON.
     */
    private static SettingsBean.RegionBean mRegionBean;  // 运营商域名接口


    /**
     * setting Http's response.
     */
    private static HttpResponseHandler mFetchSettingResponse = new HttpResponseHandler() {
        // SettingsTask calls this only after the body has already gone through saveCache, so all
        // that remains is to release the in-flight flag.
        @Override
        public void handleResponse(HttpResponse httpResponse) {
            // Without this reset, every later fetchSetting call would return early and settings
            // would never be refreshed again.
            mIsRequest = false;
            if (DEBUG) {
                Logger2.debug("iamthebestone", "fetchSettingResponse() called with: thread = [" + Thread.currentThread() + "]");
            }
            if (DEBUG) {
                Logger2.debug("SettingsManager", "handleResponse() called with: httpResponse = [" + httpResponse + "]");
            }
        }

        // Reached for an invalid URL, a transport error, a non-200 status or a body carrying
        // error_code; nothing has been saved in any of these cases.
        @Override
        public void handleException(HttpRequest2 httpRequest, Exception e) {
            mIsRequest = false;
            if (DEBUG) {
                Logger2.error("SettingsManager", "fetchSetting handleException :" + e.toString());
            }
            SettingsPreference settingMgr = SettingsPreference.getInstance();
            settingMgr.setSaved(false);  // 抓取失败，设置状态为未保存成功
            // Uses whatever settings are currently available (memory, then preferences, then
            // default), so a previously cached non-empty ad_settings list suppresses the retry.
            SettingsBean settingsBean = getSettingsBean();
            if (isAdSettingsEmpty(settingsBean)) {
                // 抓取失败，再增加一次延时请求机制。
                if (DEBUG) {
                    Logger2.error("SettingsManager", "fetchSetting, fetch setting failed, need fetchSettingDelay.");
                }
                retryFetchSettingDelay();
            }
        }

    };

    // 获取启动广告的倒计时
    public static double getStartupDelay() {
        // getSettingsBean never returns null (it falls back to a fresh default bean), so the field
        // can be read directly; the value is returned without any unit conversion.
        SettingsBean settingsBean = SettingsManager.getSettingsBean();
        double delayTime = settingsBean.splash_delay;
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getStartUpDelayTime delayTime " + delayTime);
        }
        return delayTime;
    }

    /**
     * Returns the list object held by the cached bean itself, not a copy.
     */
    public static List<String> getStartupPreloadPositionIds() {
        SettingsBean settingsBean = SettingsManager.getSettingsBean();
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getStartupAdPreloadPositionList.");
        }
        return settingsBean.preload_position_ids;
    }

    /**
     * Delegates the per-position decision to SettingsBean.isAdOpen on the current, possibly
     * default, settings.
     */
    public static boolean isAdOpen(String adPositionId) {
        SettingsBean settingsBean = SettingsManager.getSettingsBean();
        boolean isOpen = settingsBean.isAdOpen(adPositionId);
        if (DEBUG) {
            Logger2.debug("SettingsManager", "isAdOpen adPositionId = " + adPositionId + " isOpen = " + isOpen);
        }
        return isOpen;
    }

    /**
     * Looks up the block_dplink entry for the level and returns true only when its freq is exactly
     * 1; an empty level, a missing map or a missing or null entry leaves freq at 0. For example,
     * freq 2 gives false.
     */
    public static boolean isAlwaysIntercept(String blockLevel) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "isAlwaysIntercept() called with: blockLevel = [" + blockLevel + "]");
        }
        SettingsBean settingsBean = getSettingsBean();
        int freq = 0;
        if (!TextUtils.isEmpty(blockLevel)) {
            HashMap<String, SettingsBean.BlockDplinkBean> blockDplinkBeans = settingsBean.block_dplink;
            if (blockDplinkBeans != null) {
                if (blockDplinkBeans.containsKey(blockLevel) && settingsBean.block_dplink.get(blockLevel) != null) {
                    freq = settingsBean.block_dplink.get(blockLevel).freq;
                }
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "isAlwaysIntercept() called freq: " + freq);
        }
        return 1 == freq;
    }

    /**
     * True only when sdk_list is non-empty and contains sdkName by equals; the result is also
     * written to the Android log unconditionally, not just in DEBUG.
     */
    public static boolean isCanInit(String sdkName) {
        SettingsBean settingsBean = getSettingsBean();
        boolean canInit = false;
        if (!CollectionUtils.isEmpty(settingsBean.sdk_list)) {
            if (settingsBean.sdk_list.contains(sdkName)) {
                canInit = true;
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "isCanInit() called with: dspName = [" + sdkName + "] settingsBean = [" + settingsBean + "]");
        }
        Log.d("SettingsManager", "isCanInit dspName = " + sdkName + " canInit = " + canInit);
        return canInit;
    }

    public static boolean isGpsOpen() {
        SettingsBean settingsBean = getSettingsBean();
        boolean gpsOpen = false;
        if (settingsBean != null) {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "isGpsOpen() called isGpsOpen :" + settingsBean.gps_open);
            }
            gpsOpen = settingsBean.gps_open;
        }
        return gpsOpen;
    }

    // 只有开关和位图都满足才进行预加载.
    public static boolean isPreloadNotWifi(String adPositionId) {
        SettingsBean settingsBean = getSettingsBean();
        if (DEBUG) {
            Logger2.debug("SettingsManager", "isPreloadNotWifi adPositionId " + adPositionId + "isMaterialPreloadNotWifi " + settingsBean.isMaterialPreloadNotWifi(adPositionId));
        }
        return settingsBean.preload_not_wifi && settingsBean.isMaterialPreloadNotWifi(adPositionId);
    }

    /**
     * 保存数据到缓存和变量， 同时判断是否需要重新抓取。
     */
    public static void saveCache(String jsonResult) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "saveCache " + jsonResult);
        }

        // SettingsTask calls this with the body of a 200 response that has no error_code; it is
        // also public, so other callers reach the same path.
        SettingsPreference settingMgr = SettingsPreference.getInstance();
        // 保存数据到preference
        SettingsBean settingsBean = settingMgr.saveCache(jsonResult);
        // Captured before any replacement so checkRequestAsync can compare the previous position
        // list with the new one; it is null when nothing had been loaded into memory yet.
        SettingsBean oldSettingsBean = mSettingsBean;
        if (DEBUG) {
            Logger2.debug("SettingsManager", "saveCache() called with: isdefault = [" + settingsBean.mIsdefault + "]");
        }
        // A default bean from an unparseable body never overwrites good in-memory settings.
        if (!settingsBean.mIsdefault) {
            mSettingsBean = settingsBean;
        }
        // The session id and the region below come from the freshly parsed bean even when it is
        // default, so a failed parse replaces them with the default bean's values.
        EntityUtils.setSessionId(settingsBean.local_ip);

        // 保存mRegionBean
        mRegionBean = settingsBean.region;

        // 如果抓取成功而且没有可投放的广告位，则设置延时定时请求再次请求
        if (isAdSettingsEmpty(settingsBean)) {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "saveCache, fetch success but ads' positions are closed, need fetchSettingDelay.");
            }
            // Posts one more delayed fetch per call. A default bean from an unparseable body also
            // takes this path when its ad_settings is empty.
            fetchSettingDelay(); // 间隔
        }
        /* 设置 LRU 的大小 */
        List<SettingsBean.LRUBean> beans = getSettingsBean().lru_bucket_list;
        if (DEBUG) {
            Logger2.debug("SettingsManager", "saveCache() called with: beans = [" + beans + "] cache = " + jsonResult);
        }
        // The buckets come from getSettingsBean rather than the new bean, so after a failed parse
        // the previously cached bean's sizes are reapplied; null buckets are skipped.
        if (!CollectionUtils.isEmpty(beans)) {
            for (SettingsBean.LRUBean bean : beans) {
                if (bean == null) {
                    continue;
                }
                MaterialCacheUtils.setLruCacheSize(GlobalAdConfig.getApplication(), bean.getSize(), bean.id);
            }
        }
        // Only genuinely parsed settings trigger the new-position check; a null old bean makes any
        // non-empty new list count as new.
        if (!settingsBean.mIsdefault) {
            if (oldSettingsBean == null) {
                checkRequestAsync(settingsBean.ad_settings, null);
            } else {
                checkRequestAsync(settingsBean.ad_settings, oldSettingsBean.ad_settings);
            }
        }
    }

    /**
     * setting接口延时请求
     */
    static void retryFetchSettingDelay() {
        // Package-level entry to the delayed fetch, used by the failure path of the shared
        // response handler.
        fetchSettingDelay();
    }

    /**
     * Called by the delayed runnable; like every other entry it is dropped while a request is
     * already in flight.
     */
    static void runFetchSetting() {
        fetchSetting();
    }

    /**
     * 判断抓取去的setting中是否存在新增加的广告位
     * <p>
     * 如果有，则请求广告位
     */
    private static void checkRequestAsync(List<SettingsBean.AdSettingsBean> newSettingsBeans, List<SettingsBean.AdSettingsBean> oldSettingsBeans) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "checkRequestAsync() called with: newSettings = [" + newSettingsBeans + "], oldSettings = [" + oldSettingsBeans + "]");
        }
        // Outcomes: an empty new list does nothing, and an empty old list triggers one load.
        // Otherwise the first position id missing from the old list triggers one load. Example:
        // old [a, b] and new [b, c] gives one load for c; new [a] gives nothing, because removed
        // positions never trigger.
        if (CollectionUtils.isEmpty(newSettingsBeans)) {
            return;
        }
        if (CollectionUtils.isEmpty(oldSettingsBeans)) {
            fetchAsync("oldSettings is null");
            return;
        }

        // Null entries are skipped while collecting ids; a null positionid is still collected and
        // compared through contains.
        List<String> newPosIdsList = new ArrayList<>();
        List<String> oldPosIdsList = new ArrayList<>();
        for (SettingsBean.AdSettingsBean newSettingsBean : newSettingsBeans) {
            if (newSettingsBean != null) {
                newPosIdsList.add(newSettingsBean.positionid);
            }
        }
        for (SettingsBean.AdSettingsBean oldSettingsBean : oldSettingsBeans) {
            if (oldSettingsBean != null) {
                oldPosIdsList.add(oldSettingsBean.positionid);
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "checkRequestAsync() called with: newPosList = [" + newPosIdsList + "], oldPosList = [" + oldPosIdsList + "]");
        }
        // Reached when every entry of the new list was null.
        if (CollectionUtils.isEmpty(newPosIdsList)) {
            return;
        }
        // Reached when every entry of the old list was null, which is treated like having no
        // previous settings.
        if (CollectionUtils.isEmpty(oldPosIdsList)) {
            fetchAsync("oldPosList is null");
            return;
        }

        // The break limits this to at most one load per save, however many positions are new.
        for (String posId : newPosIdsList) {
            if (!oldPosIdsList.contains(posId)) {
                // 如果新增了posid, 立即请求, 结束了遍历
                fetchAsync(posId);
                break;
            }
        }
    }

    /**
     * Decides after a successful save, and after a failure, whether a delayed refetch is
     * scheduled.
     */
    private static boolean isAdSettingsEmpty(SettingsBean settingsBean) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "checkSettingLoad ad_settings is empty? " + CollectionUtils.isEmpty(settingsBean.ad_settings));
        }
        return CollectionUtils.isEmpty(settingsBean.ad_settings);
    }


    /**
     * The argument only appears in the debug log; every call requests the same async load with the
     * fixed id "-1".
     */
    private static void fetchAsync(String adPositionId) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchAsync() called with: info = [" + adPositionId + "]");
        }
        AsyncLoadManager.fetchAsyncLoad2("-1");
    }

    /**
     * The check-and-set under the class lock means concurrent callers start at most one request;
     * the flag stays true until one of mFetchSettingResponse's callbacks clears it.
     */
    private static void fetchSetting() {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchSetting called with: + mIsRequest = " + mIsRequest);
        }
        // Setting抓取流程
        synchronized (SettingsManager.class) {
            if (mIsRequest) {
                if (DEBUG) {
                    Logger2.debug("SettingsManager", "fetchSetting() called mIsRequest = true ");
                }
                return;
            }

            mIsRequest = true;
        }

        // 主线程中另起线程请求
        if (ThreadUtils.isMainThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new SettingsTask().requestAsyncWithCallback(mFetchSettingResponse);
                }
            }).start();
        } else {
            new SettingsTask().requestAsyncWithCallback(mFetchSettingResponse);
        }
    }

    /**
     * Public entry for the first fetch at startup; it goes through the same in-flight guard as all
     * other fetches.
     */
    public static void fetchSettingColdStart() {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchSettingColdStart ");
        }
        fetchSetting();
    }

    /**
     * Each call posts an independent runnable and nothing cancels earlier ones, so repeated calls
     * queue several fetches; overlapping ones are dropped by the in-flight guard only if a request
     * is still running when they fire.
     */
    private static void fetchSettingDelay() {
        if (DEBUG) {
            sIntervalTimeRunFetchSetting = DEFAULT_INTERVAL_TIME_RUN_FETCH_SETTING_DEBUG;
        }

        ActivityUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger2.debug("SettingsManager", "fetchSettingDelay is over, fetchSetting start.");
                }
                SettingsManager.runFetchSetting();
            }
        }, sIntervalTimeRunFetchSetting);

        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchSettingDelay() called");
        }
    }

    /**
     * 比较settings_uptime，判断是否需要重新请求更新数据
     */
    public static void fetchSettingUptime(long nowSettingUptime) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchSettingUptime  settingUptime:" + nowSettingUptime);
        }
        // Compares the cached setting_uptime with the server's value and fetches only when the
        // local one is strictly smaller. With no cached settings, the default bean's value is
        // used. Example: local 100 and now 120 fetches; local 120 and now 120 does not.
        SettingsBean settingsBean = getSettingsBean();
        long lastSettingUptime = settingsBean.setting_uptime;
        if (DEBUG) {
            Logger2.debug("SettingsManager", "fetchSettingUptime() called with: nowSettingUptime = [" + nowSettingUptime + "] lastSettingUptime = " + lastSettingUptime
                    + " settingsBean = " + settingsBean);
        }
        if (lastSettingUptime < nowSettingUptime) {
            // 本地setting_uptime小于广告源setting_uptime值，请求setting
            if (DEBUG) {
                Logger2.debug("SettingsManager", "fetchSettingJudge not Default. settingUptime:" + nowSettingUptime);
            }
            fetchSetting();
        }
    }

    /**
     * Returns 0 when the position has no ad settings entry; otherwise position_expire_time is
     * returned unchanged.
     */
    public static long getPositionExpireTime(String adPositionId) {
        SettingsBean.AdSettingsBean adSettingsBean = getSettingsBean().getAdSettingsBean(adPositionId);
        if (adSettingsBean == null) {
            return 0;
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "[timeout]adSettingsBean.position_expire_time" + adSettingsBean.position_expire_time);
        }
        return adSettingsBean.position_expire_time;
    }

    public static int getBlockDplinkTime(String blockLevel) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getBlockDplinkTime() called with: blockLevel = [" + blockLevel + "]");
        }
        SettingsBean settingsBean = getSettingsBean();
        // Default is 3000. Only values in 1..9000 are accepted, and for types 1, 2 and 3 they are
        // rounded up to a whole multiple of 1000. Examples: 2500 with type 2 gives 3000; 2500 with
        // type 4 gives 2500; 9500 or 0 gives 3000.
        int time = 3000;
        if (!TextUtils.isEmpty(blockLevel)) {
            HashMap<String, SettingsBean.BlockDplinkBean> blockDplinkBeans = settingsBean.block_dplink;
            if (blockDplinkBeans != null) {
                if (blockDplinkBeans.containsKey(blockLevel) && settingsBean.block_dplink.get(blockLevel) != null) {
                    SettingsBean.BlockDplinkBean blockDplinkBean = settingsBean.block_dplink.get(blockLevel);
                    int originTime = blockDplinkBean.time;
                    if (DEBUG) {
                        Logger2.debug("SettingsManager", "getBlockDplinkTime() called time origin: " + originTime);
                    }
                    if (originTime > 0 && originTime <= 9000) {
                        time = originTime;
                        if (blockDplinkBean.type == 3
                                || blockDplinkBean.type == 2
                                || blockDplinkBean.type == 1) {
                            // Examples of the rounding: 1 becomes 1000, 8001 becomes 9000, and
                            // 4000 stays 4000 because it is already a multiple.
                            if (time % 1000 != 0) {
                                // 如果多少多少时间取整 1-3000 的不够1000的需要加1000 保证最低时间为1000
                                time = (time / 1000) * 1000 + 1000;
                            }
                        }
                    }
                }
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getBlockDplinkTime() called time: " + time);
        }
        return time;
    }

    /**
     * Returns 0 when the level is empty or has no non-null block_dplink entry, which callers
     * cannot tell apart from a configured type 0.
     */
    public static int getBlockDplinkType(String blockLevel) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getBlockDplinkType() called with: blockLevel = [" + blockLevel + "]");
        }
        SettingsBean settingsBean = getSettingsBean();
        int type = 0;
        if (!TextUtils.isEmpty(blockLevel)) {
            HashMap<String, SettingsBean.BlockDplinkBean> blockDplinkBeans = settingsBean.block_dplink;
            if (blockDplinkBeans != null) {
                if (blockDplinkBeans.containsKey(blockLevel) && blockDplinkBeans.get(blockLevel) != null) {
                    type = blockDplinkBeans.get(blockLevel).type;
                }
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getBlockDplinkType() called type: " + type);
        }

        return type;
    }

    /**
     * 从preferenece获取缓存字段
     */
    private static String getCacheString() {
        SettingsPreference settingMgr = SettingsPreference.getInstance();
        return settingMgr.getCacheString();
    }

    /**
     * The central accessor behind every getter; it never returns null. A default bean is not
     * memoized, so while nothing valid is cached each call re-reads and re-parses preferences.
     */
    public static SettingsBean getSettingsBean() {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getSettingsBean() called");
        }
        if (null != mSettingsBean) {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "getSettingsBean mSettingsBean != null mSettingsBean = " + mSettingsBean);
            }
            return mSettingsBean;
        }
        String strSettings = getCacheString();
        SettingsBean settingsBean = SettingsPreference.parseSettingsBean(strSettings);
        // Memoizing only real settings keeps a later save or fetch able to replace the default on
        // the next call.
        if (!settingsBean.mIsdefault) {
            mSettingsBean = settingsBean;
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getSettingsBeansettingsBean.isIsdefault():" + settingsBean.mIsdefault);
        }
        return settingsBean;
    }

    /**
     * 根据广告位 ID 获取其轮播的个数
     */
    public static int getCarouselNum(String adPositionId) {
        SettingsBean.AdSettingsBean adSettingsBean = getSettingsBean().getAdSettingsBean(adPositionId);
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getCarouselNum() adPositionId = [" + adPositionId + "]");
        }

        // An unknown position gets 3 carousel items, and a negative configured count is clamped to
        // 0 (for example, -2 becomes 0).
        if (adSettingsBean == null) {
            return 3;
        }

        int carouselNum = adSettingsBean.carousel_num;
        if (carouselNum < 0) {
            carouselNum = 0;
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getCarouselNum() adPositionId = [" + adPositionId + "] carousel_num:" + carouselNum);
        }

        return carouselNum;
    }

    public static int getGpsRefreshInterval() {
        SettingsBean settingsBean = getSettingsBean();
        int gpsRefreshInterval = 300000;
        if (settingsBean != null) {
            gpsRefreshInterval = settingsBean.gps_refresh_interval;
            if (DEBUG) {
                Logger2.debug("SettingsManager", "isGpsOpen() called gps_refresh_interval :" + gpsRefreshInterval);
            }
        }
        return gpsRefreshInterval;
    }

    public static int getHotFrequency() {
        SettingsBean settingsBean = getSettingsBean();
        return settingsBean.hot_frequency;
    }

    /**
     * 热启动间隔时长
     */
    public static int getHotSplashInterval() {
        SettingsBean settingsBean = getSettingsBean();
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getHotSplashInterval screen_interval_time " + settingsBean.screen_interval_time);
        }
        // Integer division truncates, so 2500 gives 2 and anything below 1000 gives 0.
        return settingsBean.screen_interval_time / 1000;
    }

    public static ArrayList<String> getOpenAdsPositionIds() {
        SettingsBean settingsBean = getSettingsBean();
        ArrayList<String> adsPositions = new ArrayList<String>();
        // Returns null rather than an empty list for default or empty settings, so callers must
        // treat null as its own case; otherwise a new list of position ids is built on each call.
        if (settingsBean.mIsdefault || CollectionUtils.isEmpty(settingsBean.ad_settings)) {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "getOpenAdsPositionId: all of ad positions are opened.");
            }
            // Default和开启的广告位信息为空以null为准
            return null;
        } else {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "getOpenAdsPositionId: part of ad positions are opened.");
            }
            for (SettingsBean.AdSettingsBean adSettingsBean : settingsBean.ad_settings) {
                adsPositions.add(adSettingsBean.positionid);
            }
        }
        return adsPositions;
    }

    /**
     * 获取其他图片的显示时间
     */
    public static int getOtherSplashDuration() {
        SettingsBean settingsBean = getSettingsBean();
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getOther_splash_duration " + settingsBean.other_splash_duration);
        }
        return settingsBean.other_splash_duration;
    }

    /**
     * 获取运营商域名接口
     */
    public static SettingsBean.RegionBean getRegionBean() {
        // Serves the in-memory region first, then rebuilds it from the region JSON stored by
        // SettingsPreference. A null parse result is stored as well but fails this check, so
        // parsing is retried on the next call.
        if (mRegionBean != null) {
            if (DEBUG) {
                Logger2.debug("SettingsManager", "getRegionBean mRegionBean is not null.");
            }
            return mRegionBean;
        }

        SettingsPreference sp = SettingsPreference.getInstance();
        String region = sp.getRegion();
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getRegionBean region " + region);
        }
        mRegionBean = GsonUtils.fromJson(region, SettingsBean.RegionBean.class);
        return mRegionBean;
    }

    /**
     * 获取 LRU 的大小
     */
    public static long getSdkLruSize(String id) {
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getSdkLruSize() called with: id = [" + id + "]");
        }
        SettingsBean settingsBean = getSettingsBean();
        // An empty id gives the global size. Otherwise the first non-null bucket whose id equals
        // the argument supplies its size, and the global size is the fallback when none match.
        if (TextUtils.isEmpty(id)) {
            return settingsBean.getSdkLruSize();
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getSdkLruSize() called with: id = [" + id + "]");
        }
        List<SettingsBean.LRUBean> list = settingsBean.lru_bucket_list;
        if (!CollectionUtils.isEmpty(list)) {
            for (SettingsBean.LRUBean bean : list) {
                if (bean == null) {
                    continue;
                }
                if (id.equals(bean.id)) {
                    if (DEBUG) {
                        Logger2.debug("SettingsManager", "getSdkLruSize() called with: id = [" + id + "] bean = " + bean);
                    }
                    return bean.getSize();
                }
            }
        }
        if (DEBUG) {
            Logger2.debug("SettingsManager", "getSdkLruSize() return settingsBean.sdk_lru_size called with: id = [" + id + "] settingsBean.sdk_lru_size = " + settingsBean.getSdkLruSize());
        }
        return settingsBean.getSdkLruSize();
    }
}
