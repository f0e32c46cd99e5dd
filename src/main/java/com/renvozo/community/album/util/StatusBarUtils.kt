package com.renvozo.community.album.util

import android.app.Activity
import android.view.View
import android.view.Window
import app.window.WindowInsetsUtils

/**
 * Status bar helpers of the album screens. The optional view gets the status bar height as top
 * padding, for a layout that draws under the bar.
 */
object StatusBarUtils {

    @JvmStatic
    val instance: StatusBarUtils
        get() = this

    @JvmStatic
    fun getStatusBarHeight(): Int = WindowInsetsUtils.getStatusBarHeight()

    /** Dark icons, for a light background. */
    @JvmStatic
    fun setLightStatusBar(activity: Activity, view: View?) {
        WindowInsetsUtils.setLightStatusBar(activity.window)
        view?.let { WindowInsetsUtils.addStatusBarPadding(it) }
    }

    /** Light icons, for a dark background. */
    @JvmStatic
    fun setDarkStatusBar(activity: Activity, view: View?) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        view?.let { WindowInsetsUtils.addStatusBarPadding(it) }
    }

    @JvmStatic
    fun setFullScreenFlag(window: Window) = WindowInsetsUtils.setFullScreenFlag(window)

    @JvmStatic
    fun setFullScreenLayout(activity: Activity) = WindowInsetsUtils.setTransparentLayout(activity)
}
