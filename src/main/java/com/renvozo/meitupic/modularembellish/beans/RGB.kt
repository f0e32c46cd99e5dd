/*
 * Serializable RGB triple that converts to and from Android color ints, ignoring alpha.
 */
package com.renvozo.meitupic.modularembellish.beans

import android.graphics.Color
import androidx.annotation.ColorInt
import java.io.Serializable

data class RGB(val r: Int, val g: Int, val b: Int) : Serializable {

    /**
     * Splits a color int into its channels and drops the alpha.
     */
    constructor(color: Int) : this(Color.red(color), Color.green(color), Color.blue(color))

    @ColorInt
    fun toInt(): Int {
        return Color.rgb(r, g, b)
    }

    companion object {
        private const val serialVersionUID = 1L

        val Black = RGB(Color.BLACK)

        /**
         * Uses -1 for every channel, outside the 0–255 range the color-int constructor produces,
         * so it never equals an RGB built from a color.
         */
        val Gauss = RGB(-1, -1, -1)
    }
}
