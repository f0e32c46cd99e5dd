/*
 * Opens the logo gallery screen, and reopens it after a matching activity result.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

public class LogoGalleryLauncher {

    public static void startLogoGallery(Activity activity) {
        LogoGalleryActivity.startActivity(activity);
    }

    /**
     * Consumes every result with request code 112200, opening the gallery only when the result is
     * OK and accounts are enabled; other codes return false.
     */
    public static boolean handleLoginResult(Activity activity, Intent data, int requestCode, int resultCode) {
        if (requestCode == 112200) {
            if (resultCode == Activity.RESULT_OK && AccountLoginHelper.isAccountEnabled()) {
                startLogoGallery(activity);
            }
            return true;
        }
        return false;
    }
}
