/*
 * Draws a page indicator: a rounded translucent black track, a row of faint white dots and an
 * opaque dot at currentIndex. Both setters clamp their values, but only currentIndex triggers a
 * redraw. Dot radius and spacing are recomputed from the view's size and the current dot count in
 * onSizeChanged. A later change to size does not update the spacing until the next size change.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class IndicatorView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 40
    }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        alpha = 30
    }
    private val trackRect = RectF()

    private var autoLayout = true
    private var dotSpacing = 40f
    private var dotRadius = 10f

    var size = 0
        set(value) {
            field = if (value < 0) 0 else value
        }

    var currentIndex = 0
        set(value) {
            // This clamps into 0..size − 1. For example, with size 5, setting 7 stores 4 and
            // setting −2 stores 0.
            field = when {
                value > size - 1 ->
                    size - 1
                value < 0 ->
                    0
                else ->
                    value
            }

            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f

        //编辑模式下
        if (isInEditMode) {
            canvas.drawCircle(cx, cy, dotRadius, activePaint)
            return
        }

        if(size > 0) {
            // This is half the track width. With size 4, spacing 40 and radius 10, it is (160 +
            // 20) / 2 = 90, so the track spans cx ± 90. A corner radius of cy rounds both ends
            // fully.
            val dotPadding = (dotSpacing * size + 2 * dotRadius) / 2f
            with(trackRect) {
                set(cx - dotPadding, 0f, cx + dotPadding, height * 1f)
            }
            canvas.drawRoundRect(trackRect, cy, cy, trackPaint)

            // The first dot is placed so the row centers on cx. With size 4 and spacing 40, startX
            // is cx − 60, giving dots at cx − 60, −20, +20 and +60.
            val startX = cx - (size - 1) * dotSpacing / 2f
            for (i in 0 until size) {
                canvas.drawCircle(startX + dotSpacing * i, cy, dotRadius, dotPaint)
            }
            canvas.drawCircle(startX + dotSpacing * currentIndex, cy, dotRadius, activePaint)
        }
    }

    override
    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (autoLayout) {
            // The dot diameter is half the view height. For example, w = 200 and h = 40 give
            // radius 10, and with size 4 the spacing is (200 − 20) / 4 = 45.
            dotRadius = h / 4f
            dotSpacing = (w - 2 * dotRadius) / (size)
        }
    }
}
