package com.renvozo.business.ads.core.bean;

import java.util.HashMap;
import java.util.List;

/** The ad settings the server sends (positions, splash timing, cache sizes, deeplink blocking); a new bean holds the defaults. */
public class SettingsBean extends BaseBean {
    /** Default size of an LRU cache of ad materials, in bytes. */
    public static final long DEFAULT_LRU_SIZE = 100L * 1024 * 1024;

    /** True for the built-in defaults, false once settings came from the server. */
    public transient boolean mIsdefault = true;
    public List<AdSettingsBean> ad_settings;
    public HashMap<String, BlockDplinkBean> block_dplink;
    public List<LRUBean> lru_bucket_list;
    public List<String> sdk_list;
    public List<String> preload_position_ids;
    public RegionBean region;
    public String local_ip;
    public long setting_uptime;
    public double splash_delay = 3;
    public boolean gps_open;
    public int gps_refresh_interval = 300000;
    public boolean preload_not_wifi;
    public int hot_frequency;
    public int screen_interval_time = 30 * 60 * 1000;
    public int other_splash_duration = 3;
    public int material_retry_count;

    public AdSettingsBean getAdSettingsBean(String adPositionId) {
        if (ad_settings == null || adPositionId == null) {
            return null;
        }
        for (AdSettingsBean bean : ad_settings) {
            if (bean != null && adPositionId.equals(bean.positionid)) {
                return bean;
            }
        }
        return null;
    }

    /** A position is open when the settings list it and it is not switched off. */
    public boolean isAdOpen(String adPositionId) {
        AdSettingsBean bean = getAdSettingsBean(adPositionId);
        return bean != null && bean.is_open != 0;
    }

    public boolean isMaterialPreloadNotWifi(String adPositionId) {
        AdSettingsBean bean = getAdSettingsBean(adPositionId);
        return bean != null && bean.preload_not_wifi != 0;
    }

    public long getSdkLruSize() {
        return DEFAULT_LRU_SIZE;
    }

    /** One ad position's settings. */
    public static class AdSettingsBean extends BaseBean {
        public String positionid;
        public int is_open = 1;
        public int preload_not_wifi;
        public int carousel_num;
        public long position_expire_time;
    }

    /** How often deeplinks of one block level may open, and what blocking does. */
    public static class BlockDplinkBean extends BaseBean {
        public int freq;
        public int time;
        public int type;
    }

    /** The size of one LRU cache of ad materials. */
    public static class LRUBean extends BaseBean {
        public String id;
        public long size;

        public long getSize() {
            return size > 0 ? size : DEFAULT_LRU_SIZE;
        }
    }

    /** Where the server locates the device. */
    public static class RegionBean extends BaseBean {
        public String country;
        public String province;
        public String city;
    }
}
