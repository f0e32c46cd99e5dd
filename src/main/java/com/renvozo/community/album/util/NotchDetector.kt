/*
 * Decides whether the device screen has a notch. hasNotch first compares Build.MODEL with a short
 * fixed model list, which is filled lazily on the first call. After that it runs brand-specific
 * probes, each guarded by a brand check against DeviceUtils.getBrand. The probes use reflection
 * into vendor classes, a system property read through SystemPropertyReader, or a package-manager
 * feature. Any exception inside a probe is printed and counts as no notch. Only the model list is
 * kept, so every call repeats the probes.
 */
package com.renvozo.community.album.util

import android.annotation.SuppressLint
import android.os.Build
import album.share.AlbumFacade

object NotchDetector {

    private val knownNotchModels = ArrayList<String>()
    /**
     * Guards addKnownModels so repeated hasNotch calls do not append the same models again.
     */
    private var extraModelsAdded = false

    private fun addKnownModels() {
        if (!extraModelsAdded) {
            extraModelsAdded = true
            knownNotchModels.add("MP1710")
            knownNotchModels.add("DE106")
            knownNotchModels.add("Pixel 3 XL")
        }
    }

    /**
     * 是否为刘海屏
     */
    fun hasNotch(): Boolean {
        addKnownModels()

        // Exact, case-sensitive match on the model string.
        for (knownModel in knownNotchModels) {
            if (Build.MODEL == knownModel) {
                return true
            }
        }
        // The brand is a single string and isBrand tests equality, so at most one probe runs. For
        // a brand of "Oppo", only hasOppoNotch is called.
        return (isBrand("HUAWEI") && hasHuaweiNotch())
            || ((isBrand("VIVO") && hasVivoNotch()))
            || (isBrand("OPPO") && hasOppoNotch())
            || (isBrand("XIAOMI") && hasXiaomiNotch())
            || (isBrand("MEITU") && hasMeituCutout())
            || (isBrand("SMARTISAN") && hasSmartisanFeature())
    }

    private fun isBrand(brandName: String): Boolean {
        // Case is ignored, so a brand reported as "Xiaomi" matches "XIAOMI".
        return brandName.equals(DeviceUtils.getBrand(), ignoreCase = true)
    }

    private fun hasHuaweiNotch(): Boolean {
        var ret = false
        try {
            // Loaded through the application's class loader. A missing class throws
            // ClassNotFoundException and the result stays false.
            val HwNotchSizeUtil =
                AlbumFacade.application.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            if (HwNotchSizeUtil != null) {
                val get = HwNotchSizeUtil.getMethod("hasNotchInScreen")
                ret = get.invoke(HwNotchSizeUtil) as Boolean
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    @SuppressLint("PrivateApi")
    private fun hasVivoNotch(): Boolean {
        var ret = false
        try {
            val fTFeature = AlbumFacade.application.classLoader.loadClass("android.util.FtFeature")
            if (fTFeature != null) {
                // Invokes isFeatureSupport(int) with the given constant. A non-Boolean result
                // fails the cast and is caught below as false.
                ret = fTFeature.getMethod("isFeatureSupport", Int::class.javaPrimitiveType).invoke(fTFeature, 0x00000020) as Boolean
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * The outer catch takes any Throwable, so errors that escape the inner Exception handlers
     * still end as false.
     */
    private fun hasMeituCutout(): Boolean {
        var ret = false
        try {
            try {
                // 反射调用 CutOutUtils.getInstance(application).isCutOutScreen()
                val CutOutUtils = Class.forName("com.renvozo.mobile.cutout.CutOutUtils")
                val application = AlbumFacade.application
                // getMethod matches parameter types exactly, so this looks up getInstance taking
                // the application's runtime class.
                val getInstance = CutOutUtils.getMethod("getInstance", application::class.java)
                getInstance.isAccessible = true
                // A null receiver is used because getInstance is called without an instance.
                val instance = getInstance.invoke(null, application)

                val isCutOutScreen = CutOutUtils.getMethod("isCutOutScreen")
                isCutOutScreen.isAccessible = true
                ret = isCutOutScreen.invoke(instance) as Boolean
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (ignore: Throwable) {
        }
        return ret
    }

    private fun hasXiaomiNotch(): Boolean {
        var ret = false
        try {
            val miuiNotchSystemPropertiesKey = "ro.miui.notch"
            // Only a property value of exactly 1 counts. SystemPropertyReader returns the default
            // 0 when the read fails, which gives false here.
            ret = SystemPropertyReader.getInt(miuiNotchSystemPropertiesKey, 0) == 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    private fun hasOppoNotch(): Boolean {
        var ret = false
        try {
            // True only when the package manager reports this vendor feature name.
            ret = AlbumFacade.application.packageManager
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    private fun hasSmartisanFeature(): Boolean {
        var ret = false
        try {
            val clazz = Class.forName("smartisanos.api.DisplayUtilsSmt")
            val isFeatureSupport = clazz.getMethod("isFeatureSupport", Int::class.javaPrimitiveType!!)
            val DISPLAY_FEATURE_NOTCHED_SCREEN = 1
            // Static call with no receiver, passing the notched-screen feature value.
            ret = isFeatureSupport.invoke(null, DISPLAY_FEATURE_NOTCHED_SCREEN) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }
}
