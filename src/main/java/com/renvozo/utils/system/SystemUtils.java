package com.renvozo.utils.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Locale;

import app.analytics2.DeviceInfo;
import app.auth.util.Md5Util;

/**
 * Facts about the device the app runs on.
 */
public final class SystemUtils {
    /** Whether the device can encode video from a GL surface (MediaCodec input surfaces, API 18+). */
    public static final boolean f = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private SystemUtils() {
    }

    /** The app's version name, null when it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The device's language code, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Whether a su binary is on one of the usual paths. */
    public static boolean isRoot(Context context) {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /** The time zone as a whole-hour GMT offset, e.g. "GMT+8". */
    public static String getTimeZone_GMT() {
        return DeviceInfo.getTimeZone();
    }

    /**
     * The MD5 digest (hex) of the first signing certificate of the package, this app's when
     * packageName is null; null when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String packageName) {
        String name = packageName == null ? context.getPackageName() : packageName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return Md5Util.hexDigest(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
