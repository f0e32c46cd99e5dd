/*
 * Produces trimmed, control-character-stripped strings for the device model, the app version and
 * the OS release. getDeviceModel prefixes the model with a brand only when normalizeBrand accepts
 * the manufacturer or, failing that, the build brand.
 */
package device.puff;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import util2.StringUtil;

/**
 * 设备信息
 */
public class DeviceInfo {
    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        String model = Build.MODEL.trim();
        String brand = Build.MANUFACTURER.trim();

        // With manufacturer "Abc", model "Xy 5" yields "Abc-Xy 5". Model "ABC 5" rejects that
        // brand and, if the build brand is also "abc", yields just "ABC 5".
        brand = normalizeBrand(brand, model);

        if (TextUtils.isEmpty(brand)) {
            brand = normalizeBrand(Build.BRAND.trim(), model);
        }
        return StringUtil
                .stripControlChars(
                        (brand == null ? "" : brand + "-") + model);
    }

    /**
     * Returns null for the listed prefixes and for any brand that the lowercased model contains.
     * An empty brand is always contained, so it also gives null.
     */
    private static String normalizeBrand(String brand, String model) {
        String lowerCaseBranchName = brand.toLowerCase(Locale.getDefault());
        if (lowerCaseBranchName.startsWith("unknown")
                || lowerCaseBranchName.startsWith("alps")
                || lowerCaseBranchName.startsWith("android")
                || lowerCaseBranchName.startsWith("sprd")
                || lowerCaseBranchName.startsWith("spreadtrum")
                || lowerCaseBranchName.startsWith("rockchip")
                || lowerCaseBranchName.startsWith("wondermedia")
                || lowerCaseBranchName.startsWith("mtk")
                || lowerCaseBranchName.startsWith("mt65")
                || lowerCaseBranchName.startsWith("nvidia")
                || lowerCaseBranchName.startsWith("brcm")
                || lowerCaseBranchName.startsWith("marvell")
                || model.toLowerCase(Locale.getDefault()).contains(lowerCaseBranchName)) {
            return null;
        }
        return brand;
    }

    /**
     * 获取App的版本信息
     *
     * @return 版本信息
     */
    public static String getAppVersion(Context context) {
        String verStr = "";
        try {
            // Any lookup failure returns ""; a null versionName is returned as is.
            verStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return verStr;
    }

    /**
     * 获取系统版本号
     *
     * @return 版本
     */
    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;

        // A null release string becomes "" instead of null.
        if (version == null) {
            return "";
        }

        return StringUtil
                .stripControlChars(
                        version.trim());
    }
}
