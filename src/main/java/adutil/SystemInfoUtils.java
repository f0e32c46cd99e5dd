/*
 * Both getters return an empty string instead of null, so callers can use the result directly.
 */
package adutil;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Device facts the ad macros carry. */
public final class SystemInfoUtils {
    private SystemInfoUtils() {
    }

    public static String getAndroidId(Context context) {
        // A null context gives the empty string without reading settings.
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
