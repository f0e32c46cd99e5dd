/*
 * Draws its text range as a tag: 10dp text on a rounded rectangle filled with startColor, or with
 * a gradient when endColor is non-zero. getSize reserves text width plus both paddings plus
 * extraWidth, but draw fills only text plus paddings, which leaves extraWidth as a gap after the
 * tag.
 */
package com.renvozo.mtcommunity.widget

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.text.style.ReplacementSpan
import display.DensityUtils

class RoundedTagSpan(private val startColor: Int,
                     private val endColor: Int,
                     private val textColor: Int,
                     private val paddingLeft: Int = DensityUtils.dpToPxInt(6f),
                     private val paddingRight: Int = DensityUtils.dpToPxInt(6f),
                     private val extraWidth: Int = DensityUtils.dpToPxInt(3f),
                     private val cornerRadius: Int = DensityUtils.dpToPxInt(3f)
) : ReplacementSpan() {

    private fun createTextPaint(paint: Paint) = TextPaint(paint).apply {
        textSize = DensityUtils.dpToPx(10f).toFloat()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val originColor = paint.color
        val tempPaint = createTextPaint(paint)
        tempPaint.color = textColor
        // An endColor of 0 means a solid fill.
        if (endColor == 0) {
            paint.color = startColor
        } else {
            // The gradient runs from the bottom at x 0 to the top at the tag's right edge, so it
            // is diagonal.
            paint.shader = LinearGradient(
                0f,
                bottom.toFloat(),
                tempPaint.measureText(text, start, end).toInt() + paddingLeft + paddingRight + x,
                0f,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        }
        // Inset by 1px at top and bottom of the line.
        val rect = RectF(x, top.toFloat() + 1, tempPaint
                .measureText(text, start, end)
                .toInt() + paddingLeft + paddingRight + x, bottom.toFloat() - 1)
        canvas.drawRoundRect(rect, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        // The shared paint is restored, shader here and colour at the end, so later text drawn
        // with it is unaffected.
        paint.shader = null

        val metrics = tempPaint.fontMetricsInt
        // Offset between the small text's centre and the line's centre; for y 40, ascent -9,
        // descent 3, top 0, bottom 50 it is 37 - 25 = 12, giving baseline 28 and a text centre of
        // 25, the line's middle.
        val bl =
            ((y + metrics.descent + y + metrics.ascent) / 2 - (bottom + top) / 2)

        canvas
            .drawText(text, start, end, x + paddingLeft, y - bl.toFloat(), tempPaint)
        paint.color = originColor
    }

    /**
     * fm is left untouched, so line height comes from the surrounding text.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?)
            = createTextPaint(paint).measureText(text, start, end).toInt() + paddingLeft + paddingRight + extraWidth
}
