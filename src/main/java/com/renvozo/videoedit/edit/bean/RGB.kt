/*
 * Splits a packed Android colour into red, green and blue channels and packs them back into an
 * int.
 */
package com.renvozo.videoedit.edit.bean

import android.graphics.Color
import androidx.annotation.ColorInt
import java.io.Serializable

data class RGB(val r: Int, val g: Int, val b: Int) : Serializable{
    constructor(color: Int) : this(Color.red(color), Color.green(color), Color.blue(color))

    @ColorInt
    fun toInt() = Color.rgb(r, g, b)

    companion object {
        private const val serialVersionUID = 1L
        // Color.red, green and blue return values from 0 to 255, so a channel of -1 never matches
        // any colour built from an int.
        val Gauss = RGB(-1, -1, -1)
        val Black = RGB(Color.BLACK)

        /** The canvas colour a clip starts with. */
        fun defaultColor() = Black
    }
}
