/*
 * Chooses which toast implementation to create for a context by looking at the device ROM and the
 * notification setting. MIUI detection reads three system properties: by reflection on
 * android.os.SystemProperties on newer releases, or by parsing build.prop in the system root
 * directory on older ones. The result is cached in a static three-state field. createToast
 * combines that with one specific device model, the OPPO manufacturer, whether notifications are
 * enabled, and a static check on h_2, and picks h_2, a_2 or d_2.
 */
package com.renvozo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.dovar.dtoast.inner.a_2;
import com.dovar.dtoast.inner.d_2;
import com.dovar.dtoast.inner.e_2;
import com.dovar.dtoast.inner.h_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Rom相关辅助类
 */
public class RomUtils {

    /**
     * -1 means not yet known, 0 means not MIUI, 1 means MIUI.
     */
    private static int cachedMiuiState = -1;

    /**
     * The static get method is invoked by reflection. Any listed reflection failure returns the
     * default instead.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(clazz, key, defaultValue);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return defaultValue;
        }
    }

    /**
     * 特殊notification机型
     */
    private static boolean isSpecialDevice() {
        // Both must match: a manufacturer of 360 or QIKU, and the model "1707-A01" compared in
        // upper case.
        return isSpecialBrand()
                && "1707-A01".equals(Build.MODEL.toUpperCase());
    }

    /**
     * 特殊notification品牌
     */
    private static boolean isSpecialBrand() {
        String brand = Build.MANUFACTURER.toUpperCase();
        return "360".equals(brand) ||
                "QIKU".equals(brand);

    }

    /**
     * 是否是MIUI系统
     */
    private static boolean isMiui() {
        if (cachedMiuiState != -1) {
            return cachedMiuiState == 1;
        }

        boolean check = false;
        // API levels above N_MR1 use reflection; older ones read build.prop directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                String sCode = getSystemProperty("ro.miui.ui.version.code", "");
                String sName = getSystemProperty("ro.miui.ui.version.name", "");
                String sStyle = getSystemProperty("ro.miui.internal.storage", "");
                // Any one of the three properties being non-empty counts as MIUI. An exception
                // leaves check false, and that false is still cached below.
                check = !TextUtils.isEmpty(sCode) || !TextUtils.isEmpty(sName) || !TextUtils.isEmpty(sStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Properties prop = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                prop.load(fis);
                check = prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null
                        || prop.getProperty("ro.miui.internal.storage", null) != null;
            } catch (IOException e) {
                e.printStackTrace();
                // 读取失败时不缓存结果
                return false;
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
            }
        }
        // Reached after either path finishes, so later calls return this cached answer without
        // reading properties again.
        cachedMiuiState = (check ? 1 : 0);
        return cachedMiuiState == 1;
    }

    public static boolean isOppo() {
        // An exact, case-sensitive match, unlike the upper-cased comparisons used for the other
        // brands.
        return Build.MANUFACTURER.equals("OPPO");
    }

    /**
     * 是否是自定义的rom
     */
    public static boolean isCustomRom() {
        return isMiui()
                || isSpecialDevice();
    }

    public static e_2 createToast(Context context) {
        // A null context gives a null toast, so callers must check the result.
        if (context == null) {
            return null;
        }

        boolean shouldCreateDToast = false;
        // 定制的rom
        if (isCustomRom()
                // 有通知权限
                || NotificationManagerCompat.from(context).areNotificationsEnabled()
                || isOppo()
                || h_2.l()) {
            // Any one of the four conditions selects h_2.
            shouldCreateDToast = true;
        }
        if (shouldCreateDToast) {
            return new h_2(context);
        } else if (context instanceof Activity
                && d_2.p()) {
            // a_2 is used only for an Activity context when d_2.p() is true; every other context
            // gets d_2.
            return new a_2(context);
        } else {
            return new d_2(context);
        }
    }
}
