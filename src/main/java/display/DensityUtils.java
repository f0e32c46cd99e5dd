/*
 * Converts between dp and pixels, reads screen sizes from display metrics, and gathers device
 * identifiers. The many conversion methods all end in dpToPxFloat, dpToPx or dpToPx(Context, dp),
 * which round to the nearest pixel; the variants without a Context read the system-wide metrics.
 * Identifier lookups reach the application through BaseApplication and give an empty string when a
 * value can't be read, except getUuid, which makes and stores one.
 */
package display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.renvozo.library.application.BaseApplication;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Screen density and size, dp to px conversion, and the device's identity (brand, model, ids).
 */
public final class DensityUtils {

    private static final String PREFS_NAME = "device_info";
    private static final String KEY_UUID = "uuid";

    private DensityUtils() {
    }

    /**
     * System-wide metrics, usable without a Context; they do not reflect an app's own resource
     * configuration.
     */
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the system metrics rather than failing.
        return context == null ? metrics() : context.getResources().getDisplayMetrics();
    }

    // Density.

    public static float getDensity() {
        return metrics().density;
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    public static float getDisplayDensity(Context context) {
        return getDensity(context);
    }

    public static float getDensityScale() {
        return getDensity();
    }

    // dp to px.

    public static float dpToPxFloat(float dp) {
        return dp * getDensity();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dpToPxFloat(dp) + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static int dpToPxInt(float dp) {
        return dpToPx(dp);
    }

    public static int dpToPxInContext(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dpToFloat(float dp) {
        return dpToPxFloat(dp);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int toPx(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2pxInt(float dp) {
        return dpToPx(dp);
    }

    public static float dp2pxFloat(float dp) {
        return dpToPxFloat(dp);
    }

    public static float dp2fpx(float dp) {
        return dpToPxFloat(dp);
    }

    public static int dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPxFloat(float dp) {
        return dpToPxFloat(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dip2pxFloat(float dp) {
        return dpToPxFloat(dp);
    }

    // px to dp.

    public static int pxToDp(float px) {
        // Same rounding the other way: 30 px at density 2.0 gives 15 dp; 31 px gives 15.5 + 0.5,
        // so 16.
        return (int) (px / getDensity() + 0.5f);
    }

    /** Rounds a dimension in px, as read from resources, to whole pixels. */
    public static int convertDimension(Context context, float px) {
        // Adds 0.5 and truncates: 12.6 px becomes 13, 12.4 becomes 12.
        return (int) (px + 0.5f);
    }

    // Screen.

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    /** The short side of the screen, in px. */
    public static int getScreenSize() {
        // A 1080 × 2340 screen gives 1080 here and 2340 from getMaxImageSize.
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    /** The largest side, in px, that an image is shown at: the long side of the screen. */
    public static int getMaxImageSize() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's own dimension resource by name; getIdentifier returns 0 when it
        // is missing, and the height is then reported as 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // Device.

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceBrand() {
        return getBrand();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return getModel();
    }

    public static String getDeviceMode() {
        return getModel();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The device's Android id, or "" when it can't be read. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(BaseApplication.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Settings may hand back null; callers get "" instead.
        return id == null ? "" : id;
    }

    /** The IMEI, or "" without the phone permission or a phone. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) BaseApplication.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager is absent on devices without telephony; a missing permission
            // surfaces as a SecurityException, a RuntimeException caught below.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The wlan0 hardware address as "aa:bb:..", or "" when there is none. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read, and the first match returns.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                // An interface without a hardware address gives null here.
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte as two lower-case hex digits; a negative byte formats unsigned, so
                    // -1 gives ff and 10 gives 0a.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
            // no interfaces readable
        }
        // Reached when no wlan0 exists or the interface list could not be read.
        return "";
    }

    /** A random id made once per install and kept in the app's preferences. */
    public static synchronized String getUuid() {
        SharedPreferences prefs = BaseApplication.getApplication()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        // On the first call, or after the preferences were cleared, a new random UUID is made and
        // stored; later calls read it back. synchronized keeps two threads from each making their
        // own.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so the next call sees it.
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
