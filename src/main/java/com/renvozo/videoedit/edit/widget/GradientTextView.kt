/*
 * Draws the text in a left-to-right gradient set as the paint's shader. setGradientColors stores
 * the pair and rebuilds the shader, and onSizeChanged rebuilds it again because the gradient spans
 * the current width. With both colours 0 the shader is cleared and the plain text colour shows.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text drawn in a colour gradient, from left to right. */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var startColor = 0
    private var endColor = 0

    fun setGradientColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    private fun updateShader() {
        // Width is kept at least 1 so an unlaid view (width 0) still gets a gradient; at width 200
        // it runs from x 0 to 200, clamped past that.
        paint.shader = if (startColor == 0 && endColor == 0) null
        else LinearGradient(0f, 0f, width.toFloat().coerceAtLeast(1f), 0f, startColor, endColor, Shader.TileMode.CLAMP)
    }
}
