/*
 * Reads device and app facts from the platform for request parameters: ids, version, screen size,
 * language, model, OS release and the Wi-Fi hardware address. The version lookups share
 * packageInfo, which turns a null context or an unknown package into null, so getBuild then gives
 * 0 and getVersionName gives null.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * The device and app facts that the pay requests' common parameters carry.
 */
public class DeviceInfo {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The app's version code; 0 when the package can't be read. */
    public static int getBuild(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    /** The screen's size in pixels, as width*height. */
    public static String getDisplayName(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Raw pixel counts joined by an asterisk; for example, a 1080 by 2340 screen gives
        // 1080*2340.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The Wi-Fi interface's hardware address (aa:bb:...), else an empty text. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only the interface named wlan0, matched in any letter case, counts; interfaces
                // without a hardware address are skipped too.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two lowercase hex digits, with a negative byte read as
                    // unsigned (-1 gives ff), and colons go only between bytes, e.g. 0a:ff.
                    text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return text.toString();
            }
        } catch (Exception ignored) {
            // no interfaces to read
        }
        // Reached when no wlan0 address was found or listing the interfaces threw.
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo packageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 asks only for the basic package record, which holds the version code and
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
