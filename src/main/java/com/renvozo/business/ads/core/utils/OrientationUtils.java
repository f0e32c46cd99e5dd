package com.renvozo.business.ads.core.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Android 8.0 refuses a fixed orientation on a translucent page: such a page is left unspecified. */
public final class OrientationUtils {
    private OrientationUtils() {
    }

    public static void fixOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
