/*
 * Draws a horizontal bar filled from the left edge in proportion to progress over max, painted
 * with a two-color gradient that spans only the filled part. The fill rectangle and gradient are
 * cached. onDraw rebuilds them only after the progress setter or a changed layout sets
 * needsRedraw. onDraw uses the size stored by onMeasure, not the laid-out size.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import display.DensityUtils

/**
 * Progress bar filled with a horizontal color gradient.
 */
class SpringProgressView : View {

    var progress = 0F
        set(progress) {
            // Values above max are cut to max; lower values, including negative ones, are kept as
            // given. Changing max later neither re-clamps progress nor redraws.
            var innerProgress = progress
            if (progress > this.max) {
                innerProgress = this.max
            }

            field = innerProgress
            needsRedraw = true
            invalidate()
        }

    var max: Float = 100F

    private var paint: Paint? = null
    private var progressRect: RectF? = null
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var gradient: LinearGradient? = null

    // This is used for skipping recalculation of shader gradient if it's not needed
    private var needsRedraw = true

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        paint = Paint()
        paint!!.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (needsRedraw) {
            // For example, progress 30 of max 100 on a 400 px view fills 120 px. The gradient runs
            // over those same 120 px, so both end colors show at any progress.
            val progressFactor = progress / max
            progressRect = RectF(0f, 0f, viewWidth * progressFactor, viewHeight.toFloat())
            gradient = LinearGradient(
                    0f, 0F,
                    viewWidth * progressFactor, viewHeight.toFloat(), gradientColors, null,
                    Shader.TileMode.MIRROR)

            needsRedraw = false
        }

        // The cached shader is reattached on every draw.
        paint!!.shader = gradient
        canvas.drawRect(progressRect!!, paint!!)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A changed layout only marks the cache; the next onDraw rebuilds it.
        if (changed) {
            needsRedraw = true
        }
    }

    override fun onMeasure(widthMeasureSpecs: Int, heightMeasureSpecs: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpecs)
        val width = MeasureSpec.getSize(widthMeasureSpecs)
        val heightMode = MeasureSpec.getMode(heightMeasureSpecs)
        val height = MeasureSpec.getSize(heightMeasureSpecs)

        // Width takes the offered size under AT_MOST or EXACTLY and collapses to 0 when
        // unspecified.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            viewWidth = width
        } else {
            viewWidth = 0
        }

        // Height uses the 2.5dp default unless the parent fixes it exactly, so wrap_content gives
        // a thin bar.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            viewHeight = DensityUtils.dp2pxInt(defaultHeightDp)
        } else {
            viewHeight = height
        }

        setMeasuredDimension(viewWidth, viewHeight)
    }

    companion object {
        // 高度默认设置成2.5dp
        private const val defaultHeightDp = 2.5f
        private val gradientColors = intArrayOf(Color.argb(255, 255, 127, 72), Color.argb(255, 255, 78, 157))
    }
}
