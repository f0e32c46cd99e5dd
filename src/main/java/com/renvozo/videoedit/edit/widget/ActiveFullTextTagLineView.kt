/*
 * Sizes and draws timeline text tags: items with index 1 get their measured text width plus
 * activeTextPadding on each side, and all other items get normalWidth. The active index-1 item is
 * measured and drawn from its raw content, while other index-1 items use formatText of it.
 * drawItem passes that width on and hands other indexes to the parent.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import app.video.timeline.TimelineSegment

class ActiveFullTextTagLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WideTextTagLineView(context, attrs, defStyleAttr) {

    override fun measureItemWidth(item: TimelineSegment): Float {
        return when {
            item == activeItem && item.index == 1 -> textPaint.measureText(item.content) + activeTextPadding * 2

            item.index == 1 -> textPaint.measureText(formatText(item.content)) + activeTextPadding * 2

            else -> normalWidth
        }
    }

    override fun drawContent(content: String, canvas: Canvas, rect: RectF, isActive: Boolean) {
        val textPadding = if (isActive) activeTextPadding else normalTextPadding
        val drawText = if (isActive) content else formatText(content)
        canvas.drawText(drawText, textPadding, rect.centerY() + textBaseY, textPaint)
    }

    override fun drawItem(item: TimelineSegment, canvas: Canvas, position: Int, isActive: Boolean) {
        when (item.index) {
            1 -> {
                // Only the active item at position 0 goes through applyActiveItemWidth; an
                // inactive item, or one at a later position, still gets its measured width through
                // applyItemWidth.
                if (position == 0 && isActive) {
                    applyActiveItemWidth(measureItemWidth(item))
                } else {
                    applyItemWidth(measureItemWidth(item))
                }
            }

            else -> super.drawItem(item, canvas, position, isActive)
        }
    }

}
