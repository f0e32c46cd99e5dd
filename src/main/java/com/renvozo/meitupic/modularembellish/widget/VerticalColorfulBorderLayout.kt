/*
 * Wraps child views in a FrameLayout and, while selectedState is true, paints a border over them
 * after they have drawn. Styled attributes read once in init fix the corner radius, the stroke
 * width, an optional solid stroke color and an optional rounded background. Setting selectedState
 * to a new value triggers a redraw. With a stroke color the border is one rounded rectangle.
 * Without one, it is built from four corner arcs and four straight edge strips whose colors run
 * from startColor at the top to endColor at the bottom. Every draw reuses one Paint and one RectF.
 */
package com.renvozo.meitupic.modularembellish.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.modularembellish.R

import display.DensityUtils

class VerticalColorfulBorderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Both gradient colors are resolved from the application context, not the view's context, and
     * only the multicolor border uses them.
     */
    private val startColor: Int = ContextCompat.getColor(
        BaseApplication.getApplication(),
        R.color.cutout_img_item_select_bg_start
    )
    private val endColor: Int = ContextCompat.getColor(
        BaseApplication.getApplication(),
        R.color.cutout_img_item_select_bg_eng
    )

    /**
     * Every draw call shares this Paint. The multicolor branch resets the shader to null before
     * its arcs, because the edge strips from the previous draw leave a gradient on it.
     */
    private val paintLazy: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Reused for the bounds of every shape drawn, instead of allocating a new rectangle each time.
     */
    private val borderRect = RectF()

    private var radius: Float = defaultRadius

    private var strokeWidth: Float = defaultStrokeWidth

    /**
     * The defaults are computed once, when the companion object is first initialized, and apply
     * when the matching attribute is absent.
     */
    companion object {
        private var defaultRadius: Float = DensityUtils.dpToPxFloat(4f)
        private var defaultStrokeWidth: Float = DensityUtils.dpToPxFloat(1.5f)
    }

    /**
     * 0, the default when the attribute is absent, selects the multicolor border in dispatchDraw.
     * Any other value draws a single rounded stroke in that color.
     */
    private var strokeColor: Int = 0

    /**
     * Redraws only when the value actually changes. The border is painted only while this is true.
     */
    var selectedState: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {

        // Without attributes the default radius and stroke stay, and no background is set.
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.VerticalColorfulBorderLayout).let { a ->

                radius =
                    a.getDimension(R.styleable.VerticalColorfulBorderLayout_radius, defaultRadius)
                strokeWidth =
                    a.getDimension(R.styleable.VerticalColorfulBorderLayout_strokeWidth, defaultStrokeWidth)

                val bgColorWithRadius =
                    a.getColor(R.styleable.VerticalColorfulBorderLayout_bgColorWithRadius, 0)

                strokeColor = a.getColor(R.styleable.VerticalColorfulBorderLayout_strokeColor, 0)

                // The typed array is released only after all values have been read.
                a.recycle()

                // A zero color leaves the existing background untouched. Otherwise a solid
                // GradientDrawable replaces it, with the same radius on all four corners (eight
                // values, x and y for each corner).
                if (bgColorWithRadius != 0) {
                    GradientDrawable().apply {
                        setColor(bgColorWithRadius)
                        cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
                    }.also {
                        background = it
                    }
                }

            }
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // The children draw first, so the border is painted on top of them.
        super.dispatchDraw(canvas)

        // Nothing is drawn until layout has given the view a size, or while it is not selected.
        if (width == 0 || height == 0 || !selectedState) {
            return
        }

        val w = width.toFloat()
        val h = height.toFloat()
        // A stroke is centered on its path, so insetting by half its width keeps the whole line
        // inside the view. With a 3 px stroke, half is 1.5.
        val half = 0.5f * strokeWidth
        val doubleRadius = radius * 2

        if (strokeColor != 0) {
            borderRect.set(half, half, w - half, h - half)
            paintLazy.apply {
                color = strokeColor
                style = Paint.Style.STROKE
                strokeWidth = this@VerticalColorfulBorderLayout.strokeWidth
            }
            canvas?.drawRoundRect(borderRect, radius, radius, paintLazy)
        } else {

            paintLazy.apply {
                style = Paint.Style.STROKE
                // The arcs are drawn 10% thicker than the straight strips that join them.
                strokeWidth = this@VerticalColorfulBorderLayout.strokeWidth * 1.1f
                shader = null
            }

            paintLazy.color = endColor
            // Bottom-right corner. The oval is the 2*radius square in that corner, and the sweep
            // runs from -10° to 100°. For w=100, h=60, radius 8 and half 1.5, the oval is (85.5,
            // 45.5, 98.5, 58.5).
            borderRect.set(w - doubleRadius + half, h - doubleRadius + half, w - half, h - half)
            canvas?.drawArc(
                borderRect,
                -10f,
                110f,
                false,
                paintLazy
            )

            paintLazy.color = endColor
            // Bottom-left corner, sweeping 90° to 180°. The bottom corners use endColor and the
            // top corners startColor.
            borderRect.set(0f + half, h - doubleRadius + half, doubleRadius - half, h - half)
            canvas?.drawArc(
                borderRect,
                90f,
                90f,
                false,
                paintLazy
            )

            paintLazy.color = startColor
            borderRect.set(0f + half, 0f + half, doubleRadius - half, doubleRadius - half)
            canvas?.drawArc(
                borderRect,
                180f,
                90f,
                false,
                paintLazy
            )

            paintLazy.color = startColor
            // Top-right corner, sweeping 270° to 360°.
            borderRect.set(w - doubleRadius + half, 0f + half, w - half, doubleRadius - half)
            canvas?.drawArc(
                borderRect,
                270f,
                90f,
                false,
                paintLazy
            )

            // The edges are filled strips strokeWidth thick. Each spans the gap between two corner
            // arcs, from radius to the far side minus radius.
            paintLazy.style = Paint.Style.FILL
            paintLazy.strokeWidth = this@VerticalColorfulBorderLayout.strokeWidth

            // Top strip. Its gradient starts and ends at startColor, so it is solid. In the
            // example above it covers (8, 0, 92, 3).
            borderRect.set(radius, 0f, w - radius, strokeWidth)
            paintLazy.shader = LinearGradient(
                borderRect.left,
                borderRect.top,
                borderRect.right,
                borderRect.top,
                startColor,
                startColor,
                Shader.TileMode.CLAMP
            )
            canvas?.drawRect(borderRect, paintLazy)

            // Right strip. The gradient runs from its top-left to its bottom-right corner,
            // startColor to endColor, which on a strip this narrow is effectively vertical and
            // matches the corner colors at each end.
            borderRect.set(w - strokeWidth, radius, w, h - radius)
            paintLazy.shader = LinearGradient(
                borderRect.left,
                borderRect.top,
                borderRect.right,
                borderRect.bottom,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
            canvas?.drawRect(borderRect, paintLazy)

            // Bottom strip, solid endColor.
            borderRect.set(radius, h - strokeWidth, w - radius, h)
            paintLazy.shader = LinearGradient(
                borderRect.left,
                borderRect.bottom,
                borderRect.right,
                borderRect.bottom,
                endColor,
                endColor,
                Shader.TileMode.CLAMP
            )
            canvas?.drawRect(borderRect, paintLazy)

            // Left strip, using the same top-to-bottom gradient as the right strip.
            borderRect.set(0f, radius, strokeWidth, h - radius)
            paintLazy.shader = LinearGradient(
                borderRect.left,
                borderRect.top,
                borderRect.right,
                borderRect.bottom,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
            canvas?.drawRect(borderRect, paintLazy)
        }
    }
}
