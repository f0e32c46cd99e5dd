/*
 * Persists the raw settings JSON, its update time and the region JSON in a named preference table,
 * and parses stored or fetched JSON into a SettingsBean. A parse that yields nothing usable
 * produces a default bean marked by mIsdefault, which SettingsManager uses to avoid caching bad
 * data. A single shared instance is created lazily through a holder class.
 */
package app.settings;

import android.text.TextUtils;

import com.renvozo.business.ads.core.bean.SettingsBean;
import com.renvozo.business.ads.utils.preference.PreferenceValues;

import preference.BasePreference;

import common.DateUtil;
import utils.GsonUtils;
import logging.Logger2;

/**
 * 获取服务器下发参数的缓存管理类.
 *
 */

public class SettingsPreference extends BasePreference {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Set to true by a successful saveCache, and set back to false by SettingsManager when a fetch
     * fails.
     */
    private boolean mIsSaved;

    /**
     * The holder class is initialized on the first call, so the single instance is created once
     * and then shared.
     */
    public static SettingsPreference getInstance() {
        return SettingsPreference.SingletonHolder.INSTANCE;
    }

    public void setSaved(boolean isSaved) {
        mIsSaved = isSaved;
    }

    /**
     * 保存原始字段
     */
    public SettingsBean saveCache(String jsonResult) {
        SettingsBean settingsBean = parseSettingsBean(jsonResult);
        // Empty or unparseable input returns the default bean without writing, so the previously
        // stored cache stays in place.
        if (settingsBean.mIsdefault) {
            if (DEBUG) {
                Logger2.error("SettingsPreference", "saveCache, from json error, settingsBean is Default");
            }
            return settingsBean;
        }
        PreferenceValues values = getPreferenceValues(jsonResult, settingsBean);
        putValues(values);
        mIsSaved = true;
        if (DEBUG) {
            Logger2.info("SettingsPreference", "saveCache, success!");
        }

        return settingsBean;
    }

    private static PreferenceValues getPreferenceValues(String jsonResult, SettingsBean settingsBean) {
        PreferenceValues values = new PreferenceValues();
        // The raw JSON is stored rather than the parsed bean, and getSettingsBean re-parses it
        // later.
        values.put("sp_settings_cache", jsonResult);
        values.put("sp_update_time", DateUtil.getCurrentTime());
        // The region key is written only when the response carries a region.
        if (settingsBean.region != null) {
            String region = GsonUtils.toJson(settingsBean.region);
            if (DEBUG) {
                Logger2.info("SettingsPreference", "getPreferenceValues region to string : " + region);
            }
            values.put("sp_settings_region", region);
        }
        return values;
    }

    public String getCacheString() {
        String prefCache = getString("sp_settings_cache");
        if (DEBUG) {
            Logger2.info("SettingsPreference", "getCacheString():" + prefCache);
        }

        return prefCache;
    }

    /**
     * 根据缓存 String 解析成 SettingsBean，若解析出来为 null ，将返回一个空对象。
     */
    public static SettingsBean parseSettingsBean(String strSettings) {
        if (DEBUG) {
            Logger2.debug("SettingsPreference", "getSettingsBean() called with: cache = [" + strSettings + "]");
        }
        SettingsBean settingsBean;
        // An empty or null string gives a new default bean instead of null.
        if (TextUtils.isEmpty(strSettings)) {
            if (DEBUG) {
                Logger2.debug("SettingsPreference", "getSettingsBean cache : " + strSettings);
            }
            settingsBean = new SettingsBean();
            return settingsBean;
        } else {
            try {
                if (DEBUG) {
                    Logger2.debug("SettingsPreference", "SETTINGS_FACTORY SettingsBean json: " + strSettings);
                }
                settingsBean = GsonUtils.fromJson(strSettings, SettingsBean.class);
                // Marks the bean as real data. If fromJson yields null, this line throws, the
                // catch below returns a default bean, and so the method never returns null.
                settingsBean.mIsdefault = false;
                return settingsBean;
            } catch (Exception e) {
                Logger2.printException(e);
                if (DEBUG) {
                    Logger2.debug("SettingsPreference", "SETTINGS_FACTORY SettingsBean json parse exception");
                }
                return new SettingsBean();
            }
        }
    }

    @Override
    protected String getTableName() {
        // The table name identifies where all keys of this class are stored; changing it makes
        // previously saved settings unreachable.
        return "sp_settings_table_4.1";
    }

    /**
     * The local IP is kept under its own key, written only through saveServerLocalIp and not by
     * saveCache.
     */
    public String getServerLocalIp() {
        String localIp = getString("sp_server_local");
        if (DEBUG) {
            Logger2.info("SettingsPreference", "getServerLocalIP ServerLocalIP : " + localIp);
        }
        return localIp;
    }

    public String getRegion() {
        String region = getString("sp_settings_region");
        if (DEBUG) {
            Logger2.info("SettingsPreference", "getRegion region : " + region);
        }
        return region;
    }

    public void saveServerLocalIp(String localIp) {
        if (DEBUG) {
            Logger2.info("SettingsPreference", "saveServerLocalIp localIp : " + localIp);
        }
        PreferenceValues values = new PreferenceValues();
        values.put("sp_server_local", localIp);
        putValues(values);
    }

    private static final class SingletonHolder {
        private static final SettingsPreference INSTANCE = new SettingsPreference();
    }
}
