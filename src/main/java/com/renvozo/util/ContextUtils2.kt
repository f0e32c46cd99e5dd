/*
 * Gives Java callers static access to color lookup, dp-to-pixel conversion, screen width and
 * vibration control.
 */
package com.renvozo.util

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.ColorRes

/**
 * Java-callable static entry points that forward each call unchanged to ContextUtils.
 */
object ContextUtils2 {

    @JvmStatic
    fun getColor(context: Context, @ColorRes resId: Int): Int {
        return ContextUtils.getColor(context, resId)
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float {
        return ContextUtils.dpToPx(context, dp)
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        return ContextUtils.getScreenWidth(context)
    }

    /**
     * The MissingPermission lint warning is suppressed only on this forwarding method.
     */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun vibrate(context: Context, duration: Long) {
        ContextUtils.vibrate(context, duration)
    }

    @JvmStatic
    fun cancelVibrate(context: Context) {
        ContextUtils.cancelVibrate(context)
    }

}
