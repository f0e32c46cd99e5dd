/*
 * Dims the whole view with a translucent dark colour and, when a rectangle is set, redraws that
 * rectangle with rounded corners in SRC_OUT mode. Inside the rectangle the mask pixels are
 * therefore replaced rather than painted over. Each new rectangle triggers a redraw.
 */
package com.renvozo.mtcommunity.homepager.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import display.DensityUtils

class FeedMaskView @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Null means the mask is drawn with no cutout. Assigning a value calls invalidate(), so the
     * next onDraw uses the new bounds.
     */
    var rect: RectF? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    }

    private val maskColor = Color.parseColor("#B3000000")

    /**
     * 4dp is converted to pixels once, when the view is constructed.
     */
    private val cornerRadius = DensityUtils.dp2px(4f).toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The mask must be drawn first, so the SRC_OUT draw below has a destination to act on.
        canvas.drawColor(maskColor)
        rect?.let {
            canvas.drawRoundRect(it, cornerRadius, cornerRadius, paint)
        }
    }
}
