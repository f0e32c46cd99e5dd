/*
 * Static helpers for the locale and time-zone strings, for permission checks and for stripping a
 * URL's query and fragment. Other helpers in this package call hasPermission before each device
 * query.
 */
package apm.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 通用获取设备信息方法。
 */
public class CommonUtil {

    /**
     * 获取返回 语言_地区
     */
    public static String getLocale() {
        // Example: language "en" and country "US" give "en_US". An empty country gives
        // "en_UNKNOWN". An empty language gives null.
        String localeLanguage = Locale.getDefault().getLanguage();
        String localeCountry = Locale.getDefault().getCountry();

        if (TextUtils.isEmpty(localeLanguage)) {
            return null;
        } else {
            return localeLanguage + "_" + (TextUtils.isEmpty(localeCountry) ? "UNKNOWN" : localeCountry);
        }
    }

    /**
     * 获取时区偏移量GMT
     */
    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            // The raw offset leaves out daylight saving time, and integer division drops minutes
            // toward zero. So +5:30 (19,800,000 ms) gives "GMT+5" and -3:30 gives "GMT-3".
            int hours = tz.getRawOffset() / (60 * 1000) / 60;
            char sign = '+';
            if (hours < 0) {
                sign = '-';
                hours = -hours;
            }
            return "GMT" + sign + hours;
        } else {
            return null;
        }
    }

    /**
     * 判断权限是否已授权。
     *
     * @param context    上下文。
     * @param permission 权限
     * @return 权限是否已授权。
     */
    public static boolean hasPermission(Context context, String permission) {
        // A null context or an empty permission name counts as not granted.
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }

        final int api = Build.VERSION.SDK_INT;
        // Context.checkSelfPermission exists from API 23. Older devices ask the PackageManager
        // about this package instead.
        if (api >= 23) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            PackageManager pm = context.getPackageManager();
            int perm = pm.checkPermission(permission, context.getPackageName());
            return perm == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** The url without its query and fragment; null or empty stays as given. */
    public static String getUrlWithoutParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // Whichever of '?' or '#' comes first ends the result. For example, "a/b#f?x" has its
        // query at 5 and its fragment at 3, so it gives "a/b".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
