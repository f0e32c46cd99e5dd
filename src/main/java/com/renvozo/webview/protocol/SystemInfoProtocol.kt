/*
 * Answers a page's request for device and app information. execute first asks the web view's
 * command listener for its own data. Only if there is no listener or it returns null does it build
 * a map here from Build, DisplayMetrics, resources, system services and permission checks. Either
 * way the data is posted back as a JSON result through MTJs.postMessage. Most helpers read one
 * fact and fall back to false, zero or a default label when a service or resource is missing, so
 * the built map carries every key.
 */
package com.renvozo.webview.protocol

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.system.android.AppUtils
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import java.util.HashMap
import java.util.Locale

class SystemInfoProtocol(
    activity: Activity,
    val commonWebView: CommonWebView,
    protocolUri: Uri
) : MTScript(activity, commonWebView, protocolUri) {
    companion object {
        const val PROTOCOL = "getSystemInfo"

        // Read once when the class is loaded
        val appVersionName: String = AppUtils.getVersionName()
    }

    /**
     * Any orientation other than landscape, such as undefined, is reported as portrait.
     */
    private fun getOrientation(resources: Resources): String {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
    }

    /**
     * 状态栏高度
     */
    private fun getStatusBarHeight(resources: Resources): Int {
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is not found, which gives a height of 0 instead of an exception.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return when {
            resourceId > 0 -> resources.getDimensionPixelSize(resourceId)
            else -> 0
        }
    }

    private fun getTheme(resources: Resources): String {
        // Masking uiMode keeps only the night bits, so NIGHT_UNDEFINED maps to light just as
        // NIGHT_NO does.
        val flag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return when (flag) {
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
    }

    @SuppressLint("MissingPermission")
    private fun isBluetoothEnabled(context: Context): Boolean {
        // With no adapter, or without BLUETOOTH permission, the state is reported as false instead
        // of being queried.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return if (bluetoothAdapter != null && checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            )
        ) {
            bluetoothAdapter.isEnabled
        } else false
    }

    private fun isLocationEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return if (locationManager != null) {
            when {
                // From API 28 the single location switch is read; on older versions location
                // counts as on when either the GPS or the network provider is enabled.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    locationManager.isLocationEnabled
                }
                else -> {
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                }
            }
        } else false
    }

    private fun isWifiEnable(context: Context): Boolean {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return if (wifiManager != null) {
            wifiManager.isWifiEnabled
        } else false
    }

    override fun execute(): Boolean {
        var data: Any? = null
        val listener = commonWebView.mtCommandScriptListener
        // The listener's object is sent as it is, so it need not have the same keys as the map
        // built below.
        if (listener != null) {
            data = listener.getSystemInfo()
        }
        if (data == null) {
            val systemInfo = getSystemInfo()
            data = systemInfo
        }
        val meta = Meta()
        val result = WebViewResult(handlerCode, meta, data)
        doJsPostMessage("javascript:MTJs.postMessage(" + GsonHelper.getInstance().toJson(result) + ");")
        return true
    }

    private fun getSystemInfo(): HashMap<String, Any?> {
        val context = commonWebView.context
        val map = HashMap<String, Any?>()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        // getRealMetrics gives the full display size including system bars, while windowWidth and
        // windowHeight below are the web view's own size.
        wm.defaultDisplay.getRealMetrics(dm)
        map["brand"] = Build.BRAND
        map["model"] = Build.MODEL
        map["pixelRatio"] = dm.density
        map["screenWidth"] = dm.widthPixels
        map["screenHeight"] = dm.heightPixels
        // A view reports 0 for width and height until it has been laid out.
        map["windowWidth"] = commonWebView.getWidth()
        map["windowHeight"] = commonWebView.getHeight()
        val resources = context.resources
        map["statusBarHeight"] = getStatusBarHeight(resources)
        // zh_CN
        map["language"] = Locale.getDefault().toString()
        map["version"] = appVersionName
        map["system"] = "Android ${Build.VERSION.RELEASE}"
        // Android
        map["platform"] = "Android"
        val webView = webView
        // 默认标准字体大小
        map["fontSizeSetting"] = webView.settings.defaultFixedFontSize
        map["webViewVersion"] = "4.8.0-beta-5"
        // benchmarkLevel, albumAuthorized and the three notification sub-flags are fixed values,
        // not read from the device.
        map["benchmarkLevel"] = -1
        map["albumAuthorized"] = true
        map["cameraAuthorized"] = checkSelfPermission(context, Manifest.permission.CAMERA)
        map["locationAuthorized"] =
            checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // True whenever fine location is not granted, whatever the state of coarse location.
        map["locationReducedAccuracy"] =
            checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION).not()
        map["microphoneAuthorized"] =
            checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        map["notificationAuthorized"] = NotificationManagerCompat.from(context).areNotificationsEnabled()
        map["notificationAlertAuthorized"] = false
        map["notificationBadgeAuthorized"] = false
        map["notificationSoundAuthorized"] = false
        // safeArea reuses dm, so its right and bottom edges are in the same real-display pixels as
        // screenWidth and screenHeight.
        map["safeArea"] = getSafeArea(dm)
        map["bluetoothEnabled"] = isBluetoothEnabled(context)
        map["locationEnabled"] = isLocationEnable(context)
        map["wifiEnabled"] = isWifiEnable(context)
        map["theme"] = getTheme(context.resources)
        map["enableDebug"] = CommonWebView.isWriteLog()
        map["deviceOrientation"] = getOrientation(context.resources)
        return map
    }

    /**
     * Returns the safe area as edge coordinates: left and top are inset sizes, while right and
     * bottom are the screen size minus the inset. For example, a 1080x2400 display with a top
     * inset of 80, a bottom inset of 48 and no side insets gives left 0, right 1080, top 80,
     * bottom 2352, width 1080 and height 2272.
     */
    private fun getSafeArea(dm: DisplayMetrics): HashMap<String, Int> {
        val hashMap = HashMap<String, Int>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val windowInsets = commonWebView.getRootWindowInsets()
            val left: Int
            val right: Int
            val top: Int
            val bottom: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the insets come from the system bars type; below that, from the
                // system window insets.
                val insets = windowInsets.getInsets(WindowInsets.Type.systemBars())
                left = insets.left
                right = insets.right
                top = insets.top
                bottom = insets.bottom
            } else {
                left = windowInsets.systemWindowInsetLeft
                right = windowInsets.systemWindowInsetRight
                top = windowInsets.systemWindowInsetTop
                bottom = windowInsets.systemWindowInsetBottom
            }
            hashMap["left"] = left
            hashMap["right"] = dm.widthPixels - right
            hashMap["top"] = top
            hashMap["bottom"] = dm.heightPixels - bottom
            hashMap["width"] = dm.widthPixels - left - right
            hashMap["height"] = dm.heightPixels - top - bottom
        } else {
            // Before API 23 no insets are read, so the whole display counts as safe.
            hashMap["left"] = 0
            hashMap["right"] = dm.widthPixels
            hashMap["top"] = 0
            hashMap["bottom"] = dm.heightPixels
            hashMap["width"] = dm.widthPixels
            hashMap["height"] = dm.heightPixels
        }
        return hashMap
    }

    private fun checkSelfPermission(context: Context, permission: String): Boolean {
        // True only for PERMISSION_GRANTED; a denied or undeclared permission yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun isNeedProcessInterval(): Boolean {
        return false
    }
}
