/*
 * Draws an inline drawable within text, sitting at the line bottom, on the baseline, or centred on
 * the glyphs, and enlarges the line so the image fits. getSize sets the font metrics that decide
 * line height and reports the width. draw then shifts a saved canvas to the computed offset,
 * paints the drawable and restores the canvas.
 */
package com.renvozo.mtcommunity.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable, ALIGN_HORIZONTAL_CENTER) {
    companion object {
        /**
         * Passed to ImageSpan as the vertical alignment, and matched again in draw to pick the
         * centring branch.
         */
        private var ALIGN_HORIZONTAL_CENTER = 2
    }

    override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
    ) {
        val b = drawable
        canvas.save()
        val fontMetricsInt = paint.fontMetricsInt
        // The default places the drawable's bottom on the line bottom, and the baseline branch
        // lifts it by the descent.
        var transY = bottom - b.bounds.bottom
        when (mVerticalAlignment) {
            ALIGN_BASELINE -> {
                transY -= fontMetricsInt.descent
            }
            ALIGN_HORIZONTAL_CENTER -> {
                // Centres on the midpoint between ascent and descent around baseline y. With y
                // 100, ascent -40, descent 10 and a 30 px tall drawable, the midpoint is 85 and
                // the drawable spans 70 to 100.
                transY = (y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2 - b.bounds.bottom / 2
            }
            else -> Unit
        }
        canvas.translate(x, transY.toFloat())
        b.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?
    ): Int {
        val d = drawable
        val rect = d.bounds
        fm?.let {
            // center the drawable on the text, shifted up by a quarter of the font height
            val pfm = paint.fontMetricsInt
            val fontHeight = pfm.bottom - pfm.top
            val drHeight = rect.bottom - rect.top
            // Example: with a 40 px font and a 20 px drawable, ascent becomes -20 and bottom 0.
            fm.ascent = -drHeight / 2 - fontHeight / 4
            fm.top = fm.ascent
            fm.bottom = drHeight / 2 - fontHeight / 4
            fm.descent = fm.bottom
        }
        // The width is the drawable's right bound, which equals its width only when its bounds
        // start at x = 0.
        return rect.right
    }
}
