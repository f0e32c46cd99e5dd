package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import app.video.timeline.TimelineSegment
import com.renvozo.util.ContextUtils2

/**
 * A tag row whose tags are bars with their text: each tag stands from its start to its end time,
 * at least as wide as its item width (drawItem sets it: normalWidth unless a subclass applies
 * another), the active one drawn last and in full colour, the others faded.
 */
open class WideTextTagLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TagLineView(context, attrs, defStyleAttr) {

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ContextUtils2.dpToPx(context, 11f)
        textAlign = Paint.Align.CENTER
    }

    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = ContextUtils2.dpToPx(context, 11f)
    }

    /** The width of a tag shown short (its first letter). */
    protected val normalWidth = ContextUtils2.dpToPx(context, 20f)

    protected val activeTextPadding = ContextUtils2.dpToPx(context, 8f)

    protected val normalTextPadding = ContextUtils2.dpToPx(context, 4f)

    /** From a row's vertical centre to the text's baseline. */
    protected val textBaseY = textPaint.fontMetrics.let { -(it.ascent + it.descent) / 2f }

    private val cornerRadius = ContextUtils2.dpToPx(context, 4f)

    private val rect = RectF()

    private var itemWidth = 0f

    /** A long text cut to its first letters. */
    protected fun formatText(text: String): String =
        if (text.length > MAX_SHORT_TEXT) text.substring(0, MAX_SHORT_TEXT) + "…" else text

    open fun measureItemWidth(item: TimelineSegment): Float = normalWidth

    protected fun applyItemWidth(width: Float) {
        itemWidth = width
    }

    protected fun applyActiveItemWidth(width: Float = normalWidth) {
        itemWidth = width
    }

    /** Sets the width the tag is drawn at least (at position in its group). */
    open fun drawItem(item: TimelineSegment, canvas: Canvas, position: Int, isActive: Boolean) {
        applyItemWidth(measureItemWidth(item))
    }

    /** Draws a tag's text into its bar (the canvas stands at the bar's left). */
    open fun drawContent(content: String, canvas: Canvas, rect: RectF, isActive: Boolean) {
        val padding = if (isActive) activeTextPadding else normalTextPadding
        canvas.drawText(formatText(content), padding, rect.centerY() + textBaseY, textPaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (timeLineValue == null) return
        val active = activeItem
        groups.forEach { group ->
            val ordered = if (active != null && group.any { it === active }) group.filter { it !== active } + active else group
            ordered.forEachIndexed { index, item ->
                val isActive = item === active
                itemWidth = 0f
                drawItem(item, canvas, ordered.size - 1 - index, isActive)
                val left = timeToX(item.startTime)
                val width = maxOf(timeToX(item.endTime) - left, itemWidth)
                if (left + width < 0 || left > this.width) return@forEachIndexed
                canvas.save()
                canvas.translate(left, 0f)
                rect.set(0f, 0f, width, height.toFloat())
                canvas.clipRect(rect)
                paint.color = if (isActive) item.color else (item.color and 0x00FFFFFF) or 0x99000000.toInt()
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
                drawContent(item.content, canvas, rect, isActive)
                canvas.restore()
            }
        }
    }

    private companion object {
        const val MAX_SHORT_TEXT = 4
    }
}
