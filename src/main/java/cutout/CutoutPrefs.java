/*
 * Stores two one-time guide flags in the MODULAR_CUTOUT preferences file, through the application
 * context. Each getter defaults to false, so a guide counts as unseen until its setter writes
 * true. Nothing here clears a flag once set.
 */
package cutout;

import com.renvozo.library.application.BaseApplication;

import app.prefs.PreferenceUtils;

public class CutoutPrefs {

    private static final String CUTOUT_COMMON_SP_NAME = "MODULAR_CUTOUT";

    public static final String CUTOUT_GUIDE = "CUTOUT_GUIDE";

    public static final String CUTOUT_SELECT_RECT_GUIDE = "CUTOUT_SELECT_RECT_GUIDE";

    public static boolean isGuideShown() {
        return PreferenceUtils.getBoolean(BaseApplication.getApplication(), CUTOUT_COMMON_SP_NAME, CUTOUT_GUIDE, false);
    }

    public static void setGuideShown() {
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), CUTOUT_COMMON_SP_NAME, CUTOUT_GUIDE, true);
    }

    public static boolean isSelectRectGuideShown() {
        return PreferenceUtils.getBoolean(BaseApplication.getApplication(), CUTOUT_COMMON_SP_NAME, CUTOUT_SELECT_RECT_GUIDE, false);
    }

    public static void setSelectRectGuideShown() {
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), CUTOUT_COMMON_SP_NAME, CUTOUT_SELECT_RECT_GUIDE, true);
    }
}
