/*
 * Static helpers that read app, device and SIM details from the Android framework. Most of them
 * turn a missing context, an absent value or a caught failure into an empty string or 0 instead of
 * throwing, so callers test for emptiness rather than catching exceptions; getMacValue differs and
 * may return null. The SIM readers check the phone-state permission first, and getLanguage maps
 * Chinese locales onto script tags.
 */
package com.renvozo.mtcpweb.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;

public class ApkUtil {
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_ZH_HANT = "tw";
    public static final String LANGUAGE_ZH_HANS = "zh";

    public static String getAndroidId(@NonNull Context context) {
        // Reads the ANDROID_ID key through Settings.System; a null result becomes "" so callers
        // never get null.
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * 获取应用名字
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                return "";
            }
            // The label is a CharSequence; if it is not a String the cast throws and the Exception
            // branch catches it, ending in "". The Throwable branch catches errors that are not
            // Exceptions, so this method does not throw.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(context), 0);
            return (String) pm.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            // 忽略其他异常
        }
        return "";
    }

    public static String getDeviceMode() {
        return Build.MODEL;
    }

    public static String getDeviceVersionoRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getIccId(@NonNull Context context) {
        try {
            // Without READ_PHONE_STATE the method returns "" at once; any exception the system
            // raises anyway, such as a SecurityException, also yields "" rather than propagating.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iccid = manager.getSimSerialNumber();
            return !TextUtils.isEmpty(iccid) ? iccid : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(@NonNull Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Same permission check and failure handling as getIccId, applied to the subscriber
            // ID.
            String subscriberId = manager.getSubscriberId();
            return !TextUtils.isEmpty(subscriberId) ? subscriberId : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            // Only "zh" is rewritten: with country CN, CHN or none it becomes "zh-Hans", and any
            // other country, such as TW or HK, gives "zh-Hant". Other languages, e.g. "en" or
            // "ja", are returned unchanged.
            if (LANGUAGE_ZH_HANS.equals(language)) {
                String country = Locale.getDefault().getCountry();
                if (TextUtils.isEmpty(country) || country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("CHN")) {
                    //中国大陆或未知地区返回zh-Hans,其它地区返回zh-Hant
                    language = "zh-Hans";
                } else {
                    language = "zh-Hant";
                }
            }
        } else {
            language = "";
        }
        return language;
    }

    /**
     * 获取手机的 MAC 地址。
     */
    public static String getMacValue(Context context) {
        // Starts as null and stays null when both lookups below fail, so callers must handle a
        // null result.
        String macSerial = null;
        String line;

        try {
            WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            WifiInfo info = wifiManager.getConnectionInfo();
            macSerial = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(macSerial)) {
            return macSerial;
        } else {
            try {
                // Used when the Wi-Fi service gives nothing: reads the wlan0 interface address
                // from sysfs through a shell command.
                Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                if (pp != null) {
                    InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                    LineNumberReader input = new LineNumberReader(ir);
                    // 只取第一行
                    try {
                        line = input.readLine();
                    } finally {
                        // Runs whether or not readLine throws, so the reader is closed and the
                        // child process destroyed before any exception reaches the outer catch.
                        input.close();
                        pp.destroy();
                    }
                    if (line != null) {
                        // Trimming removes the whitespace and line ending left around the command
                        // output.
                        macSerial = line.trim();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return macSerial;
        }
    }

    /**
     * 获取包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取版本的版本号
     */
    public static int getVersionCode(Context context) {
        // Returns 0 for a null context, a missing PackageManager or an unknown package;
        // CommonParamsModel treats 0 as not yet available.
        if (context == null) {
            return 0;
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                return 0;
            }
            // Only NameNotFoundException is caught below, so other runtime exceptions propagate to
            // the caller.
            PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null) {
                return packInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取版本名
     */
    public static String getVersionNmae(Context context) {
        // Same lookup as getVersionCode, but returns versionName, with "" in place of 0 for each
        // failure case.
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                return "";
            }
            PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null) {
                return packInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

}
