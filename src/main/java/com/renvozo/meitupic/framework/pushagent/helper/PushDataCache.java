/*
 * Process-wide holder for the push data list, plus a static writer that stores raw push data JSON
 * under a fixed key in the push preferences table. The list set here is kept only in memory.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import com.renvozo.pushagent.bean.PushData;

import prefs.PrefsHelper;

import java.util.List;

public class PushDataCache {
    private static volatile PushDataCache instance;
    private List<PushData> pushDataList;

    public static PushDataCache getInstance() {
        if (instance == null) {
            synchronized (PushDataCache.class) {
                if (instance == null) {
                    instance = new PushDataCache();
                }
            }
        }
        return instance;
    }

    public static void saveDataJson(String jsonDate) {
        PrefsHelper.putString("push", "key_push_data_list", jsonDate);
    }

    public void setPushDataList(List<PushData> pushDataList) {
        this.pushDataList = pushDataList;
    }
}
