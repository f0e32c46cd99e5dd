/*
 * Saves a force-update JSON string in the push preference table under a fixed key, and holds an
 * UpdateData in a static field whose setter is synchronized on the class.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import com.renvozo.pushagent.bean.UpdateData;
import logging.AppLogger;
import prefs.PrefsHelper;
import app.push.PushDataManager;

public class ForceUpdateHelper {

    private static UpdateData updateData;
    private static final String TAG = "b";


    public static void saveToPreferences(String strJSON) {
        AppLogger.logInfo(TAG, "saveJSONtoSharedPreference");
        PrefsHelper.putString(PushDataManager.getPushTableName(), "KEY_FORCE_UPDATE_DATA", strJSON);
    }

    public static synchronized void setUpdateData(UpdateData update) {
        updateData = update;
    }
}
