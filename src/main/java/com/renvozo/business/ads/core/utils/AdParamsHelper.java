/*
 * Builds the shared request data from the device build info, the default locale and
 * GlobalAdConfig: a slash-joined device string, and a set of common key/value params written into
 * a caller's map.
 */
package com.renvozo.business.ads.core.utils;

import android.net.Uri;
import android.os.Build;

import com.renvozo.business.ads.core.GlobalAdConfig;

import java.util.Locale;
import java.util.Map;

/** The parameters every ad API request carries, and the device description sent as its agent. */
public final class AdParamsHelper {
    private AdParamsHelper() {
    }

    /** "model/os version/app version/sdk version/language", URL-encoded. */
    public static String getEncodedDeviceInfo() {
        String info = Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/" + GlobalAdConfig.getAppVersion()
                + "/" + GlobalAdConfig.getSdkVersion() + "/" + Locale.getDefault().toLanguageTag();
        // Slash and space are left unescaped, so the parts stay separated as written; for example,
        // a model "A B" keeps its space.
        return Uri.encode(info, "/ ");
    }

    public static void fillCommonParams(Map<String, String> params) {
        // For an object value, String.valueOf gives the text "null" when it is null instead of
        // failing. Keys already in the map are overwritten.
        params.put("app_key", String.valueOf(GlobalAdConfig.getAppKey()));
        params.put("app_version", String.valueOf(GlobalAdConfig.getAppVersion()));
        params.put("sdk_version", String.valueOf(GlobalAdConfig.getSdkVersion()));
        params.put("channel", String.valueOf(GlobalAdConfig.getChannelId()));
        params.put("uid", String.valueOf(GlobalAdConfig.getUserId()));
        params.put("os_type", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_model", Build.MODEL);
        params.put("language", Locale.getDefault().toLanguageTag());
    }
}
