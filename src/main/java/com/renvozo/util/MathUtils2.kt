/*
 * Clamps a float into min..max. The lower bound is checked first, so if min exceeds max, inputs
 * below min still return min.
 */
package com.renvozo.util

object MathUtils2 {
    @JvmStatic
    fun clamp(input: Float, min: Float, max: Float): Float {
        var value = input;
        if (input < min) {
            value = min;
        } else if (input > max) {
            value = max;
        }
        return value;
    }
}
