/*
 * Gives one helper that paints the passed view's background opaque black, parsed from a hex color
 * string.
 */
package com.renvozo.meitupic.modularembellish.text

import android.graphics.Color
import android.view.View

/**
 * 修改背景颜色为黑色(#000000)
 */
class BlackBackground {
    fun setBlackBackground(rootView: View) {
        rootView.setBackgroundColor(Color.parseColor("#000000"))
    }
}
