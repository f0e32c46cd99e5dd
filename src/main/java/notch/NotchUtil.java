/*
 * Decides whether the screen has a notch by combining a stored preference flag with device probes.
 * hasNotch returns true when the preference is set and otherwise falls back to hasVendorNotch,
 * which filters the hasCutout probe result by Android version and manufacturer. hasCutout tries
 * reflection into vendor classes, a system feature, a framework resource and a ROM helper in turn.
 * Both computed answers are cached in static Boolean fields for the life of the process, so later
 * changes to the device state are not seen.
 */
package notch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.library.application.BaseApplication;

import java.lang.reflect.Method;

import app.window.WindowInsetsUtils;
import app.prefs.PreferenceUtils;

/**
 * 刘海屏检测工具
 */
public class NotchUtil {

    /**
     * Cached answer of hasVendorNotch; null means it has not been computed yet.
     */
    private static Boolean hasNotch;
    /**
     * Cached answer of hasCutout; null means no probe has run yet.
     */
    private static Boolean checkNotch;
    private static String spName = "spNotch";
    private static String notchKey = "notchKey";

    /**
     * 判断是否是刘海屏
     */
    public static boolean hasNotch() {
        // The preference is read on every call, so setting it takes effect at once; only the
        // vendor fallback is cached.
        if (readHasNotch()) {
            return true;
        } else {
            return hasVendorNotch();
        }
    }

    /**
     * 判断厂商机型是否是刘海屏
     */
    public static boolean hasVendorNotch() {
        if (hasNotch == null) {
            int version = Build.VERSION.SDK_INT;
            // Below API 26 no probe runs and the answer is always false.
            if (version < 26) {
                hasNotch = Boolean.FALSE;
            } else if (version <= 27) {//8.0
                // On API 26 and 27 a positive probe counts only for the four manufacturers checked
                // here, so a cutout found by the resource or ROM probes is ignored.
                if (hasCutout()) {
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer.equalsIgnoreCase("HUAWEI") ||
                            manufacturer.equalsIgnoreCase("oppo") ||
                            manufacturer.equalsIgnoreCase("vivo") ||
                            manufacturer.equalsIgnoreCase("xiaomi")) {
                        hasNotch = Boolean.TRUE;
                        return true;
                    }
                }
                hasNotch = Boolean.FALSE;
            } else {//9.0
                // From API 28 only one manufacturer still qualifies; hasCutout runs first and
                // caches its own result even when the manufacturer check then fails.
                if (hasCutout() && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    hasNotch = Boolean.TRUE;
                } else {
                    hasNotch = Boolean.FALSE;
                }
            }

            return hasNotch;
        } else {
            return hasNotch;
        }
    }

    /**
     * 刘海屏时将view的topMargin设置为(正常的topMargin + 状态栏高度)
     */
    public static void applyNotchMargin(View title) {
        if (title != null && title.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            if (hasNotch()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                // Each call adds the status bar height again, so calling it twice on the same view
                // doubles the shift; setLayoutParams applies the change.
                lp.topMargin += WindowInsetsUtils.getStatusBarHeight();
                title.setLayoutParams(lp);
            }
        }
    }

    public static boolean hasCutout() {
        if (checkNotch == null) {
            Application context = BaseApplication.getApplication();

            // Probes run in this order and stop at the first true; each vendor probe returns false
            // at once for other manufacturers, while isRomCutout always tries its reflection.
            if (isHuaweiNotch(context)) {
                checkNotch = Boolean.TRUE;
            } else if (isOppoNotch(context)) {
                checkNotch = Boolean.TRUE;
            } else if (isVivoNotch(context)) {
                checkNotch = Boolean.TRUE;
            } else if (isXiaomiNotch(context)) {
                checkNotch = Boolean.TRUE;
            } else if (isSamsungCutout(context)) {
                checkNotch = Boolean.TRUE;
            } else if(isRomCutout(context)) {
                checkNotch = Boolean.TRUE;
            } else {
                checkNotch = Boolean.FALSE;
            }
        }

        return checkNotch;
    }

    private static boolean isHuaweiNotch(Context context) {
        if (!Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            return false;
        }

        boolean result = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            // Any failure, including a missing class or a null return that fails the unboxing,
            // lands in the empty catch and yields false.
            Class clz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            if (clz != null) {
                Method hasNotchInScreen = clz.getMethod("hasNotchInScreen");
                result = (Boolean) hasNotchInScreen.invoke(clz);
            }
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean isRomCutout(Context context) {
        boolean result = false;

        try {
            // Calls the static getInstance(Context) of the helper class, then isCutOutScreen on
            // the object it returns.
            Class<?> clazz = Class.forName ("com.renvozo.mobile.cutout.CutOutUtils");
            Method methodGetInstance = clazz.getDeclaredMethod ("getInstance", Context.class);
            Object cutoutManager = methodGetInstance.invoke (null,context);
            Method isCutout = clazz.getDeclaredMethod ("isCutOutScreen");
            result = (Boolean) isCutout.invoke (cutoutManager);

        } catch (Exception e) {
            // On any failure the exception message is passed to a_2.a and false is returned.
            com.renvozo.pug.core.a_2.a ("CutoutUtil",e.getMessage ());
        }

        return result;
    }

    private static boolean isOppoNotch(Context context) {
        if (!Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            return false;
        }

        // Answers from a system feature flag reported by the package manager, without reflection.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean isSamsungCutout(Context context) {
        if (!(Build.MANUFACTURER.equalsIgnoreCase("samsung")))
            return false;

        try {
            String config = null;
            Resources resources = context.getResources();
            // Looks up a framework string resource by name; an id of 0 means it is absent, which
            // leaves config null and the result false.
            int resourceId = resources.getIdentifier(
                    "config_mainBuiltInDisplayCutout",
                    "string", "android");
            if (resourceId > 0) {
                config = resources.getString(resourceId);
            }
            // True only for a non-empty string; TextUtils.isEmpty also covers null.
            return (config != null && !TextUtils.isEmpty(config));
        } catch (Exception e) {
            com.renvozo.pug.core.a_2.r("CutoutUtil", "Can not update hasDisplayCutout. " + e.toString());
        }
        return false;
    }

    private static boolean isVivoNotch(Context context) {
        if (!Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            return false;
        }

        boolean result = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class clz = classLoader.loadClass("android.util.FtFeature");
            if (clz != null) {
                Method isFeatureSupport = clz.getMethod("isFeatureSupport", int.class);
                // Passes a fixed flag value to isFeatureSupport; any reflection failure yields
                // false.
                result = (Boolean) isFeatureSupport.invoke(clz, 0x00000020);
            }
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean isXiaomiNotch(Context context) {
        if (!(Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))) {
            return false;
        }

        boolean result = false;
        try {
            Class clz = context.getClassLoader().loadClass("android.os.SystemProperties");
            // Reads an integer system property by reflection with a default of 0; only the value 1
            // counts as a notch, and any other value or failure gives false.
            Method getInt = clz.getMethod("getInt", new Class[]{String.class, int.class});
            int notchFlag = (Integer) getInt.invoke(clz, new Object[]{"ro.miui.notch", 0});
            if (notchFlag == 1) {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    private static boolean readHasNotch() {
        Application context = BaseApplication.getApplication();
        SharedPreferences sharedPreferences = PreferenceUtils.getPrefs(context,spName);
        // False when the key has never been written.
        return sharedPreferences.getBoolean(notchKey, false);
    }
}
