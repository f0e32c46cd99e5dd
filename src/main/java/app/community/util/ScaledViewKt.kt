/*
 * Scales padding and text size from a design width (375 by default) to the actual screen width. It
 * also turns the paint's fake-bold flag on or off.
 */
package app.community.util

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import display.DensityUtils

fun View.setScaledPadding(
        left: Float = 0f,
        top: Float = 0f,
        right: Float = 0f,
        bottom: Float = 0f,
        designWidth: Float = 375f
) {
    // For example, on a 750 px screen the ratio is 2, so a design padding of 10 becomes 20 px. The
    // conversion truncates fractions through toInt.
    val ratio: Float = DensityUtils.getScreenWidth() / designWidth
    this.setPadding(
            (left * ratio).toInt(),
            (top * ratio).toInt(),
            (right * ratio).toInt(),
            (bottom * ratio).toInt())
}

fun TextView.setScaledTextSize(
        size: Float,
        designWidth: Float = 375f
) {
    // The text size is given in raw pixels, so the scaled value is not multiplied again by the
    // font scale.
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / designWidth * DensityUtils.getScreenWidth())
}

fun TextView.setFakeBold(fake: Boolean) {
    paint.isFakeBoldText = fake
}
