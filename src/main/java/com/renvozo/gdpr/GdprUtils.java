/*
 * Decides whether a privacy guide should be shown and records that it was. shouldShowGuide checks
 * a channel and network setting, then the privacy-agreed flag. isInGdprRegion returns false here,
 * so once those two checks pass the three stored settings are never consulted and the result is
 * true.
 */
package com.renvozo.gdpr;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import app.prefs.PreferenceUtils;
import app.config2.PrivacyHelper;

public class GdprUtils {
    public static String TAG = "GDPRUtils";

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isInGdprRegion() {
        return false;
    }

    public static boolean shouldShowGuide() {
        if (AppConfig.isMeitumiuiChannel() && !AppConfig.isNetworkAllowedByUser()) {
            return false;
        }
        if (!PrivacyHelper.isPrivacyAgreed()) {
            return false;
        }
        if (!isInGdprRegion()) {
            return true;
        }
        return !isProductGdprSet() && !isDeviceGdprSet() && !isWithdrawGdprSet();
    }

    /**
     * Each of the three getters reads its own preference key, with false passed as the default.
     */
    public static boolean isDeviceGdprSet() {
        return PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "share_key_gdpr_setting_device", false);
    }

    public static boolean isWithdrawGdprSet() {
        return PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "share_key_gdpr_setting_withdraw", false);
    }

    public static boolean isProductGdprSet() {
        return PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "share_key_gdpr_setting_product", false);
    }

    /**
     * Stores true under a key that none of the getters here reads.
     */
    public static void markGuideShown() {
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "share_key_gdpr_guide_dialog", true);
    }
}
