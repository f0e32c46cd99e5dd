/*
 * Draws an outline on top of a frame's children, using the radius, stroke width and colours read
 * from XML, and can paint a rounded background. The outline appears while selectedState is true or
 * a non-zero ratio is set. With a strokeColor the outline is one rounded rectangle; otherwise it
 * is four corner arcs and four gradient edge bars, each bar ending in the colour of the arc it
 * meets. findCachedView adds a per-id cache over findViewById.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.renvozo.library.application.BaseApplication
import com.renvozo.videoedit.R
import display.DensityUtils

/**
 * 炫彩描边框。
 *
 * 同时带有下列属性：
 * * 背景颜色 bgColorWithRadius
 * * 圆角半径 radius
 * * 描边宽度 strokeWidth
 * * 描边颜色 strokeColor (如不填，则使用炫彩描边)
 */
class ColorfulBorderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val blurColor = ContextCompat.getColor(
        BaseApplication.getApplication(),
        R.color.colorSelectedBlur
    )

    private val blurLightColor = ContextCompat.getColor(
        BaseApplication.getApplication(),
        R.color.colorSelectedBlurLight
    )

    private val pinkColor = ContextCompat.getColor(
        BaseApplication.getApplication(),
        R.color.colorSelectedPink
    )
    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val rectF = RectF()

    /**
     * Only views that were found are stored, so an id with no view is searched again on every
     * call, and stored entries stay for the life of the layout.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private var radius: Float = defaultRadius

    private var strokeWidth: Float = defaultStrokeWidth

    /**
     * Zero means no colour was given and selects the colourful path, so a fully transparent stroke
     * colour cannot be chosen.
     */
    private var strokeColor = 0

    var selectedState = false
        set(value) {
            field = value
            invalidate()
        }

    //未选中时的描边宽度比率，为 0 且未选中时不绘制描边
    private var defaultArcColorRatio: Float = 0f

    init {
        val defType = R.styleable.ColorfulBorderLayout
        var bgColor = 0
        attrs?.apply {
            val a = context.obtainStyledAttributes(attrs, defType)
            radius = a.getDimension(R.styleable.ColorfulBorderLayout_radius, defaultRadius)
            strokeWidth = a.getDimension(R.styleable.ColorfulBorderLayout_strokeWidth, defaultStrokeWidth)
            bgColor = a.getColor(R.styleable.ColorfulBorderLayout_bgColorWithRadius, 0)
            strokeColor = a.getColor(R.styleable.ColorfulBorderLayout_strokeColor, 0)
            a.recycle()
        }
        // With no attrs or a zero colour, the background is left unchanged.
        if (bgColor != 0) {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(bgColor)
            gradientDrawable.cornerRadii = floatArrayOf(
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
            )
            background = gradientDrawable
        }
    }

    fun setDefaultArcColorWidRatio(ratio: Float) {
        defaultArcColorRatio = ratio
    }

    /**
     * Calling super first puts the outline above the children.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (width == 0 || height == 0) {
            return
        }
        if (!selectedState && defaultArcColorRatio == 0f) {
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()

        // Strokes straddle their path, so the rectangle is inset by half the width to keep the
        // line inside the view; a 6px stroke is inset by 3px.
        val halfStrokeWidth = strokeWidth * 0.5f
        if (strokeColor != 0) {
            rectF.set(halfStrokeWidth, halfStrokeWidth, w - halfStrokeWidth, h - halfStrokeWidth)
            paint.color = strokeColor
            paint.style = Paint.Style.STROKE

            // When unselected, the width scales by the ratio, so 6px at 0.5 gives 3px, still drawn
            // on a rectangle inset by 3px. The ratio has no effect on the colourful path, which
            // draws at full width even when unselected.
            if (!selectedState) {
                paint.strokeWidth = strokeWidth * defaultArcColorRatio
            } else {
                paint.strokeWidth = strokeWidth
            }
            canvas?.drawRoundRect(rectF, radius, radius, paint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth * 1.1f
            // The shader is cleared because the last gradient from the previous pass would
            // otherwise override the arc colours.
            paint.shader = null
            paint.color = pinkColor
            // The corner arcs sit in squares whose side is 2*radius minus the stroke width; with
            // w=100, radius=10 and stroke 2, x2 is 81 and the square spans 81 to 99.
            val x2 = w - radius * 2 + halfStrokeWidth
            val y2 = h - radius * 2 + halfStrokeWidth
            rectF.set(x2, y2, w - halfStrokeWidth, h - halfStrokeWidth)
            // Angles start at three o'clock and run clockwise, so this pink arc covers the
            // bottom-right corner from -10 to 100 degrees, slightly past the corner at both ends;
            // the next arcs take bottom-left, top-left and top-right.
            canvas?.drawArc(rectF, -10f, 110f, false, paint)
            paint.color = blurLightColor

            rectF.set(
                0f + halfStrokeWidth,
                y2,
                radius * 2 - halfStrokeWidth,
                h - halfStrokeWidth
            )
            canvas?.drawArc(rectF, 90f, 90f, false, paint)
            paint.color = blurColor
            rectF.set(
                0f + halfStrokeWidth,
                0f + halfStrokeWidth,
                radius * 2 - halfStrokeWidth,
                radius * 2 - halfStrokeWidth
            )
            canvas?.drawArc(rectF, 180f, 90f, false, paint)
            paint.color = blurLightColor

            rectF.set(
                x2,
                0f + halfStrokeWidth,
                w - halfStrokeWidth,
                radius * 2 - halfStrokeWidth
            )
            canvas?.drawArc(rectF, 270f, 90f, false, paint)

            // The edge bars are filled rectangles strokeWidth thick, flush with the view edge and
            // running between the corner radii; the top bar, for example, runs from x=radius to
            // w-radius.
            paint.style = Paint.Style.FILL
            paint.strokeWidth = strokeWidth
            rectF.set(radius, 0f, w - radius, strokeWidth)
            paint.shader = LinearGradient(
                rectF.left, rectF.top,
                rectF.right, rectF.top,
                blurColor, blurLightColor, Shader.TileMode.CLAMP
            )

            canvas?.drawRect(rectF, paint)

            rectF.set(w - strokeWidth, radius, w, h - radius)
            paint.shader = LinearGradient(
                rectF.left, rectF.top,
                rectF.right, rectF.bottom,
                blurLightColor, pinkColor, Shader.TileMode.CLAMP
            )//绘制右边的渐变线
            canvas?.drawRect(rectF, paint)

            rectF.set(radius, h - strokeWidth, w - radius, h)
            paint.shader = LinearGradient(
                rectF.left, rectF.bottom,
                rectF.right, rectF.bottom,
                blurLightColor, pinkColor, Shader.TileMode.CLAMP
            )//绘制下边的渐变线
            canvas?.drawRect(rectF, paint)

            rectF.set(0f, radius, strokeWidth, h - radius)
            paint.shader = LinearGradient(
                rectF.left, rectF.top,
                rectF.right, rectF.bottom,
                blurColor, blurLightColor, Shader.TileMode.CLAMP
            )//绘制左边的渐变线
            canvas?.drawRect(rectF, paint)
        }
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails only where the caller uses
     * the result.
     */
    fun <T : View?> findCachedView(id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        var result = viewCache[id] as T?
        if (result == null) {
            result = findViewById<T?>(id)
            result?.let {
                viewCache[id] = it
            }
        }
        return result
    }

    companion object {
        private var defaultRadius = DensityUtils.dpToPx(4f).toFloat()

        private var defaultStrokeWidth = DensityUtils.dpToPx(1.5f).toFloat()
    }
}
