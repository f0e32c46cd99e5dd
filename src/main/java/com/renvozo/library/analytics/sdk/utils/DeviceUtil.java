package com.renvozo.library.analytics.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** The device facts the analytics SDK reports. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static final class HardwareUtil {
        private HardwareUtil() {
        }

        /** The screen's size in pixels as "width*height". */
        public static String getResolution(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "*" + metrics.heightPixels;
        }
    }
}
