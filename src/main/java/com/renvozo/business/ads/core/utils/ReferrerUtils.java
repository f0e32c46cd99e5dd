package com.renvozo.business.ads.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/** Tells whether the app that brought a page up is the home screen (the user came back to the app). */
public final class ReferrerUtils {
    private ReferrerUtils() {
    }

    public static boolean isReferrerMatch(Context context, String referrerPackage) {
        if (context == null || referrerPackage == null) {
            return false;
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        return info != null && info.activityInfo != null && referrerPackage.equals(info.activityInfo.packageName);
    }
}
