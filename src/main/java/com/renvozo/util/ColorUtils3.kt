/*
 * Small color helpers: replacing a color's alpha, converting HSV components to HSL, and formatting
 * a color as an eight-digit ARGB hex string.
 */
package com.renvozo.util

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min

class ColorUtils3 {
    companion object {
        /**
         * 给颜色加上透明度
         */
        @JvmStatic
        fun withAlpha(alpha: Float, color: Int): Int {
            // The fraction is scaled to 0..255 and clamped, e.g. 0.5 gives 127 (127.5 truncated)
            // and 1.2 gives 255. The old alpha byte is dropped and RGB is kept.
            val alpha0 = min(255, max(0, (alpha * 255).toInt()))
            return alpha0 shl 24 or (color and 0xFFFFFF)
        }

        /**
         * 将 HSV 颜色值转为 HSL
         */
        @JvmStatic
        fun hsvToHsl(hsvFloats: FloatArray): FloatArray {
            // Expects h, s, v with s and v in 0..1; hue is copied through unchanged.
            val h = hsvFloats[0]
            val s = hsvFloats[1]
            val v = hsvFloats[2]
            val hslFloats = FloatArray(3)
            hslFloats[0] = h
            if (v == 0f) { // v 为 0 时，l 也为 0
                hslFloats[1] = 0f
                hslFloats[2] = 0f
            } else if (v <= 1 / (2 - s)) {
                val l = (2 * v - v * s) / 2 // 求出 l 的值
                hslFloats[1] = s / (2 - s) // 求出 s
                hslFloats[2] = l
            } else {
                // Branch for lightness above 0.5, where saturation is (v-l)/(1-l) simplified to
                // v·s/(2-2v+v·s).
                hslFloats[1] = v * s / (2 - 2 * v + v * s)
                hslFloats[2] = (2 * v - v * s) / 2
            }
            return hslFloats
        }


        /**
         * 使用StringBuffer*开头的数组将累加的ARGB值转化成字符串，因为16进制所以*使用toHexString方法
         */
        @JvmStatic
        fun toHexString2(color: Int): String {
            val buffer = StringBuffer()
            var color_a = Integer.toHexString(Color.alpha(color))
            var color_r = Integer.toHexString(Color.red(color))
            var color_g = Integer.toHexString(Color.green(color))
            var color_b = Integer.toHexString(Color.blue(color))
            // 判断获取到的R,G,B值的字符串长度是否为1，如果是1的话，给它补一个0
            color_a = if (color_a.length == 1) "0" + color_a else color_a
            color_r = if (color_r.length == 1) "0" + color_r else color_r
            color_g = if (color_g.length == 1) "0" + color_g else color_g
            color_b = if (color_b.length == 1) "0" + color_b else color_b

            buffer.append(color_a)
            buffer.append(color_r)
            buffer.append(color_g)
            buffer.append(color_b)

            return buffer.toString()
        }
    }

}
