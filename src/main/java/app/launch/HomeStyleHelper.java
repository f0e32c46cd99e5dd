/*
 * Decides from stored preferences and the app channel whether the new home page is used.
 * shouldUseNewHomePageChecked checks in order: a stored force-close value of 1 wins and is logged,
 * then, when checked is true, the camera setting resumeToHomePage blocks the new page, and
 * otherwise canUseNewHomePage decides.
 */
package app.launch;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import app.camera.settings.CameraSettings;

import app.prefs.PreferenceUtils;

public class HomeStyleHelper {

    public static boolean isInMainLand;
    public static boolean isCommunityForceClosed;
    public static int decideNewHomePageFor;
    public static int decideNewHomePage;

    public static boolean isNewHomePage;
    
    private static boolean hasShownNewHomePage() {
        return PreferenceUtils.getBoolean(BaseApplication.getApplication(), "HAS_SHOWN_NEW_HOME_PAGE", false);
    }
    
    public static boolean isCommunityForceClosedFlag() {
        // Counts as forced closed only when the stored int equals 1; setCommunityForceClosed
        // writes this same key.
        return PreferenceUtils.getInt(BaseApplication.getApplication(), "KEY_FORCE_CLOSE_COMMUNITY") == 1;
    }
    
    public static boolean isInMainLandFlag() {
        return PreferenceUtils.getBoolean(BaseApplication.getApplication(), "IS_IN_MAIN_LAND", false);
    }
    
    /**
     * Always applies the camera-setting check.
     */
    public static boolean shouldUseNewHomePage() {
        return shouldUseNewHomePageChecked(true);
    }
    
    public static boolean shouldUseNewHomePageChecked(boolean checked) {
        if (isCommunityForceClosedFlag()) {
            PugLog.recordLevel1("HomeStyleHelper", "isNewHomePage ForceClose");
            return false;

        } else if (checked && CameraSettings.resumeToHomePage.getValue()) {
            return false;

        } else {
            return canUseNewHomePage();
        }
    }
    
    public static void setCommunityForceClosed(int forceClose) {
        PreferenceUtils.putInt(BaseApplication.getApplication(), "KEY_FORCE_CLOSE_COMMUNITY", forceClose);
    }

    /**
     * 是否可以显示新的主界面
     */
    private static boolean canUseNewHomePage() {
        // Outside the Google channel this is always true; on it, true only once
        // HAS_SHOWN_NEW_HOME_PAGE is stored as true.
        return !AppConfig.isGoogleChannel() || hasShownNewHomePage();
    }

}
