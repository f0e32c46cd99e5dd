/*
 * Keeps the latest tab-me config in memory and saves it as JSON in the "tab_me_conf" preferences
 * under "config", but only while the config is enabled.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.InitBean;

import app.prefs.PreferenceUtils;

import json.JsonUtils;

public class TabMeConfigHelper {

    private static InitBean.TabMeConfig tabMeConfig;

    public static void saveTabMeConfig(InitBean.TabMeConfig config) {
        TabMeConfigHelper.tabMeConfig = config;
        // A null or disabled config writes an empty string, clearing the saved JSON, while the
        // static field still holds the given object, even null.
        if (config != null && config.isTabMeEnable()) {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "tab_me_conf", "config", JsonUtils.getGson().toJson(config));
        } else {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "tab_me_conf", "config", "");
        }
    }
}
