/*
 * Reads display sizes from Android resources. dp2px scales by the system density, so 16 dp at
 * density 2.75 gives 44 px. The other members read the framework's navigation bar dimension, the
 * shorter screen side, and app dimension resources in pixels.
 */
package com.renvozo.community.util

import android.annotation.SuppressLint
import android.content.res.Resources
import androidx.annotation.DimenRes
import com.renvozo.library.application.BaseApplication
import kotlin.math.roundToInt

@SuppressLint("HardwareIds")
object DeviceUtils2 {

    /**
     * dp 转 px
     */
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    /**
     * 获取底部导航栏的高度
     */
    fun getNavigationBarHeight(): Int {
        var navigationBarHeight = 0
        try {
            val resources = BaseApplication.getApplication().resources
            // Looks up the framework dimension by name; id 0 means it does not exist, so the
            // height stays 0.
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (0 != resourceId) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return navigationBarHeight
    }

    /**
     * 获取屏幕的短边长度
     */
    val screenShortSide: Int
        get() {
            val displayMetrics =
                BaseApplication.getApplication().applicationContext.resources.displayMetrics
            // The width and height follow the current orientation. Taking the smaller one gives
            // 1080 for both 1080x2340 and 2340x1080.
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            return if (width < height) {
                width
            } else height
        }

    /**
     * getDimensionPixelSize throws Resources.NotFoundException for an unknown id; nothing here
     * catches it.
     */
    fun getDimenPixelSize(@DimenRes dimen: Int): Int =
        BaseApplication.getApplication().resources.getDimensionPixelSize(dimen)
}
