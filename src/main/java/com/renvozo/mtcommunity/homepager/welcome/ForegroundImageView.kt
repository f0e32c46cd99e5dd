/*
 * An ImageView that, while selected, paints a 60%-opaque black rounded rectangle over its whole
 * bounds after the normal image draw, with radiusX and radiusY as the corner radii.
 */
package com.renvozo.mtcommunity.homepager.welcome

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class ForegroundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Alpha is 255 * 0.6 = 153 after truncation to Int.
        color = Color.argb((255 * 0.6f).toInt(), 0, 0, 0)
    }
    /**
     * Kept as a field and reset to the view bounds on each draw, so onDraw allocates nothing.
     */
    private val roundRect = RectF()
    var radiusX = 0.0f
    var radiusY = 0.0f

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (isSelected) {
            roundRect.run {
                set(0.0f, 0.0f, width * 1.0f, height * 1.0f)
                canvas?.drawRoundRect(this, radiusX, radiusY, overlayPaint)
            }
        }
    }
}
