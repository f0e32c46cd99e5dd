package com.renvozo.library.account.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

/**
 * Facts about the device that the account calls send: ids, model, OS, app version, network and
 * the phone operator, and whether another app is installed.
 */
public class DeviceIdProvider {

    /** The operator's name once MobileOperatorHelper has worked it out; "" before. */
    public static String operatorName = "";

    private static Context app() {
        return BaseApplication.getApplication();
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            app().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Device facts go along with account calls only once the user has agreed to the terms. */
    public static boolean isDeviceInfoAllowed() {
        return app().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE).getBoolean("DEVICE_INFO_ALLOWED", false);
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceId() {
        return getDeviceId(app(), "");
    }

    public static String getDeviceId(Context context, String fallback) {
        String id = getAndroidId(context);
        return TextUtils.isEmpty(id) ? fallback : id;
    }

    public static String getGid() {
        return getDeviceId();
    }

    public static String getIccid(Context context, String fallback) {
        return fallback;
    }

    public static String getDeviceName() {
        return Build.DEVICE == null ? "" : Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getVersionName() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "wifi", "mobile", another network type's name, or "" without a network. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        return info.getTypeName() == null ? "" : info.getTypeName().toLowerCase(java.util.Locale.US);
    }

    /** The SIM operator's code (MCC and MNC), or "". */
    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** The SIM operator's name, or "". */
    public static String fetchOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getSimOperatorName();
        return name == null ? "" : name;
    }
}
