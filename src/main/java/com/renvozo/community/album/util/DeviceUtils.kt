/*
 * Gathers device and display facts from the application context held by AlbumFacade: pixel
 * conversions, screen and system bar sizes, build strings, a device identifier and a coarse
 * network label. Each method reads the platform afresh and keeps no cached state. The methods that
 * touch system services or reflection catch their exceptions and return a fallback, such as null,
 * an empty string or 0, instead of throwing.
 */
package com.renvozo.community.album.util

import album.share.AlbumFacade
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.annotation.DimenRes
import java.io.InputStreamReader
import java.io.LineNumberReader

@SuppressLint("HardwareIds")
object DeviceUtils {

    fun dpToPx(dp: Float): Int {
        val displayMetrics =
            AlbumFacade.application.resources.displayMetrics
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 is 27.5 + 0.5 = 28.0, which gives 28.
        return (dp * displayMetrics.density + 0.5f).toInt()
    }

    fun getBrand(): String {
        return Build.BRAND
    }

    fun getDeviceId2(): String? {
        // Tries the IMEI first, then the Wi-Fi MAC. Only if the MAC is empty or equals the fixed
        // address below does it fall back to ANDROID_ID.
        var result = getImei()
        if (TextUtils.isEmpty(result)) {
            result = getMacAddress2()
            if (TextUtils.isEmpty(result) || result == "02:00:00:00:00:00") {
                result = Settings.Secure.getString(AlbumFacade.application.contentResolver, Settings.Secure.ANDROID_ID)
            }
        }
        return result
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }


    /**
     * 获取设备的IMEI号或MEID号
     *
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getImei(): String? {
        var result: String? = null
        try {
            // Any exception, such as a SecurityException when the phone permission is missing, is
            // swallowed and leaves the result null.
            val tm = AlbumFacade.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            result = tm.deviceId
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * 使用WifiManager来获取MAC地址
     */
    fun getMacAddress2(): String? {
        // The initial value is an empty string, so the method returns "" if both lookups throw. It
        // returns null if the Wi-Fi API returns null and the file read yields no line.
        var mac: String? = ""
        try {
            val wm = AlbumFacade.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wm.connectionInfo
            mac = wifiInfo.macAddress
        } catch (e: Exception) {
        }

        if (TextUtils.isEmpty(mac)) {
            try {
                // The fallback reads the interface address file through a shell. Only its first
                // line is kept, trimmed of leading and trailing whitespace and control characters.
                val pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ")
                if (pp != null) {
                    val ir = InputStreamReader(pp.inputStream)
                    val input = LineNumberReader(ir)
                    try {
                        var str: String? = ""
                        while (str != null) {
                            str = input.readLine()
                            if (str != null) {
                                mac = str.trim { it <= ' ' }// 去空格
                                break
                            }
                        }
                    } finally {
                        // Closing the reader and destroying the process happen even if reading
                        // throws.
                        input.close()
                        pp.destroy()
                    }
                    AlbumLogger.logDebug("DeviceUtils") { "Runtime mac=${mac}" }
                }
            } catch (ex: Exception) {

            }
        }
        return mac
    }

    fun getNavigationBarHeight(): Int {
        try {
            val resources = AlbumFacade.application.resources
            // Looks up the framework's navigation bar dimension by name. A missing id gives 0, and
            // the value is returned whether or not a bar is actually shown.
            val id = resources.getIdentifier(
                "navigation_bar_height",
                "dimen",
                "android"
            )
            if (id != 0) {
                return resources.getDimensionPixelSize(id)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * 获取当前网络类型：wifi、2G、3G、4G，无法识别时返回空串
     */
    fun getNetworkType(): String {
        // This empty default is returned when there is no connection, for connection types other
        // than mobile and Wi-Fi, for unmapped mobile subtypes, and on any exception.
        val networkType = ""
        try {
            val cm =
                AlbumFacade.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            if (info != null && info.isConnected) {
                if (info.isAvailable && info.isConnected) {
                    val netType = info.type
                    when (netType) {
                        ConnectivityManager.TYPE_MOBILE -> return toNetworkGeneration(
                            info.subtype,
                            networkType
                        )
                        ConnectivityManager.TYPE_WIFI -> return "wifi"
                    }
                }
            }
        } catch (e: Exception) {
            AlbumLogger.logException("DeviceUtils", e)
        }

        return networkType
    }

    fun getMaxScreenSize(): Int {
        return getMaxScreenSize(AlbumFacade.application)
    }

    fun getMaxScreenSize(context: Context): Int {
        val appDim = context.applicationContext.resources.displayMetrics
        val width = appDim.widthPixels
        val height = appDim.heightPixels
        // Returns the longer screen side, for example 2340 for a 1080 x 2340 display in either
        // orientation. getMinScreenSize returns the shorter side, 1080.
        return if (width > height) width else height
    }

    fun getMinScreenSize(): Int {
        val appDim = AlbumFacade.application.applicationContext.resources.displayMetrics
        val width = appDim.widthPixels
        val height = appDim.heightPixels
        return if (width > height) height else width
    }

    @SuppressLint("PrivateApi")
    fun getStatusBarHeight(): Int {
        var height = 0
        try {
            // Reads the status bar dimension id by reflection on the framework's internal R.dimen
            // class, then converts it to pixels. Any failure, including an invalid id in
            // getDimenPixelSize, is logged and leaves the height at 0.
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val `object` = clazz.newInstance()
            val field = clazz.getField("status_bar_height")
            val pos = field.get(`object`).toString().toInt()
            height = getDimenPixelSize(pos)
        } catch (ex: Exception) {
            AlbumLogger.logError("DeviceUtils") { "getStatusHeight errors. " + ex.javaClass.simpleName + ": " + ex.message }
        }

        return height
    }

    fun getDimenPixelSize(@DimenRes resId: Int): Int {
        return AlbumFacade.application
            .resources.getDimensionPixelSize(resId)
    }

    /**
     * Return general class of network.
     *
     * @param defaultValue to pass if network subtype is unknown.
     */
    private fun toNetworkGeneration(subtype: Int, defaultValue: String): String {
        // Maps the mobile subtype to a generation label; for example, NETWORK_TYPE_LTE gives "4G"
        // and EDGE gives "2G". Subtypes not listed return defaultValue, which getNetworkType
        // passes as an empty string.
        return when (subtype) {
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
            TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            else -> defaultValue
        }
    }
}
