package com.renvozo.library.analytics.migrate.utils;

import android.content.Context;

import app.analytics2.DeviceInfo;

/** The SIM facts the old analytics SDK reports. */
public final class TelephonyUtils {
    private TelephonyUtils() {
    }

    /** The SIM's operator name, or defaultCarrier when it can't be read. */
    public static String getCarrier(Context context, String defaultCarrier) {
        return DeviceInfo.getCarrier2(context, defaultCarrier);
    }
}
