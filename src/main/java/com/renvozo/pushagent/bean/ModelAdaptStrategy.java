/*
 * Decides whether a numbered strategy applies by checking three sources in turn: a forced AB code,
 * an in-memory list, and a preferences file that keeps a copy of that list. setStrategies rewrites
 * both the list and the file, and applicableToStrategy reads them under the same class lock. The
 * class also caches an AB code read from AdConfig and reads a camera preference that chooses how
 * pictures are taken.
 */
package com.renvozo.pushagent.bean;

import android.content.SharedPreferences;

import androidx.annotation.IntRange;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;

import app.abtest.AdConfig;
import app.prefs.PreferenceUtils;
import prefs.PrefsHelper;

public class ModelAdaptStrategy extends BaseBean {

    /**
     * Empty at process start until setStrategies runs, so after a restart only the preferences
     * still hold the strategies.
     */
    private static List<Integer> sRemoteConfigStrategies = new ArrayList<>();

    public static final String KEY_MODEL_ADAPT = "model_adapt";

    //-------------------------- strategies --------------------------

    public static synchronized boolean applicableToStrategy(@IntRange(from = 1, to = 2) int strategy) {
        // The forced-hit shortcut is honoured only when AppConfig.isNotRestricted returns true.
        if (AppConfig.isNotRestricted() && AppConfigDialog.isForceHitAbCode(strategy)) {
            return true;
        }
        boolean result;
        result = sRemoteConfigStrategies.contains(strategy);
        if (result){
            return true;
        }
        // Fallback for when the list lacks the strategy: the result is true only if strategy_<n>
        // was stored as true, and a missing key gives false.
        final SharedPreferences spForStrategy = spForStrategy();
        result = spForStrategy.getBoolean(spKeyForStrategy(strategy), false);
        return result;
    }

    public static synchronized void setStrategies(List<Integer> strategies) {
        sRemoteConfigStrategies.clear();
        sRemoteConfigStrategies.addAll(strategies);
        final SharedPreferences spForStrategy = spForStrategy();
        // Clearing first removes keys for strategies absent from the new list, e.g. going from
        // [1,2] to [2] drops strategy_1 and leaves only strategy_2.
        spForStrategy.edit().clear().apply();
        for (Integer sRemoteConfigStrategy : sRemoteConfigStrategies) {
            spForStrategy.edit().putBoolean(spKeyForStrategy(sRemoteConfigStrategy), true).apply();
        }
    }

    private static SharedPreferences spForStrategy() {
        return PreferenceUtils.getPrefs(BaseApplication.getBaseApplication(), KEY_MODEL_ADAPT);
    }

    private static String spKeyForStrategy(@IntRange(from = 1, to = 2) int strategy) {
        // Builds keys such as strategy_1 and strategy_2.
        return "strategy_" + String.valueOf(strategy);
    }

    /**
     * -2 marks the value as not yet fetched; once AdConfig's code is stored, later calls return it
     * without fetching or logging again.
     */
    private static int AB_CAMERA_TAKE_PICTURE_RESULT = -2;

    public static int getAbCameraTakePictureResult() {
        if (AB_CAMERA_TAKE_PICTURE_RESULT == -2) {
            AB_CAMERA_TAKE_PICTURE_RESULT = AdConfig.INSTANCE.getAbCode();
            PugLog.recordLevel1("camera_ab_code", "get abcode form server testInCase = " + AB_CAMERA_TAKE_PICTURE_RESULT);
        }
        return AB_CAMERA_TAKE_PICTURE_RESULT;
    }

    public static synchronized boolean takePicByCaptureOneFrame() {
        SharedPreferences sp  = PrefsHelper.getPrefs("ModularCameraPrefs_flavor_MeituCamera");
        // True unless the quality flag is stored as true, and a missing key counts as false.
        return !sp.getBoolean("key_camera_image_process_take_picture_quality",false);
    }
}
