package com.renvozo.library.analytics.sdk.db;

import android.provider.Settings;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

/** Device and install values that events and AB-testing requests carry. */
public class EventDeviceInfoHelper {

    /** The Android ID, at index 0 ("" when the system gives none). */
    public static String[] getProcessesAndroidId(TeemoContext context) {
        String id = Settings.Secure.getString(context.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return new String[]{id == null ? "" : id};
    }

    /** The IMEI, at index 0; apps can't read it, so it is always "". */
    public static String[] getProcessesIMEI(TeemoContext context) {
        return new String[]{""};
    }

    /** The account id the SDK was given; the app gives none, so it is "". */
    public static String getUidAttr() {
        return "";
    }

    /** The install channel; the SDK is given none, so fallback is returned. */
    public static String getChannelAttr(String fallback) {
        return TextUtils.isEmpty(fallback) ? "" : fallback;
    }
}
