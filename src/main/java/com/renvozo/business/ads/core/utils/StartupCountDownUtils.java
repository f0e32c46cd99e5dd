package com.renvozo.business.ads.core.utils;

import com.renvozo.business.ads.core.bean.AdDataBean;

import app.ads.cache.MaterialCacheUtils;
import app.settings.SettingsManager;

/** How long the splash ad's count-down runs, in ms. */
public final class StartupCountDownUtils {

    private StartupCountDownUtils() {
    }

    /** The settings' splash delay (seconds) in ms. */
    public static int getSplashDelay() {
        return (int) (SettingsManager.getStartupDelay() * 1000);
    }

    /**
     * A video ad counts down its cached video's length; else the ad's own play time (seconds), else
     * the splash delay. The pass-through type is the caller's (topview/hotshot) and changes nothing here.
     */
    public static int getCountDownDuration(AdDataBean data, String lruType, int passThroughType) {
        int video = MaterialCacheUtils.getVideoDuration2(data, lruType);
        if (video > 0) {
            return video;
        }
        if (data != null && data.duration > 0) {
            return data.duration * 1000;
        }
        return getSplashDelay();
    }
}
