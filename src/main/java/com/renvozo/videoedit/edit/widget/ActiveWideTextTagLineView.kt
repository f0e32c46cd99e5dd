/*
 * Shows timeline tags where only the active item with index 1 widens to its formatted text plus
 * activeTextPadding on both sides, and every other item keeps normalWidth. Inactive items show
 * just their first character, centred and white, through paint, while the parent draws the active
 * item.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import com.renvozo.util.ContextUtils2
import app.video.timeline.TimelineSegment

class ActiveWideTextTagLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WideTextTagLineView(context, attrs, defStyleAttr) {

    override fun measureItemWidth(item: TimelineSegment): Float = when {
        item == activeItem && item.index == 1 -> textPaint.measureText(formatText(item.content)) + activeTextPadding * 2

        else -> normalWidth
    }

    override fun drawContent(content: String, canvas: Canvas, rect: RectF, isActive: Boolean) {
        when (isActive) {
            true -> super.drawContent(content, canvas, rect, isActive)

            else -> {
                paint.color = Color.WHITE
                // Only the first character is drawn, centered
                canvas.drawText(
                    content,
                    0,
                    1,
                    rect.centerX(),
                    rect.centerY() + textBaseY,
                    paint
                )
            }
        }
    }

    /**
     * Only an active item at position 0 changes width: index 1 gets its formatted text width and
     * other indexes get the no-argument applyActiveItemWidth. Every other case is left alone.
     */
    override fun drawItem(item: TimelineSegment, canvas: Canvas, position: Int, isActive: Boolean) {
        when {
            !isActive -> Unit

            position == 0 -> when (item.index) {
                1 -> applyActiveItemWidth(textPaint.measureText(formatText(item.content)) + activeTextPadding * 2)

                else -> applyActiveItemWidth()
            }

            else -> Unit
        }
    }

    /**
     * The integer division happens before the conversion, so a 1081px screen gives 540f.
     */
    override fun getHalfScreenWidth(): Float {
        return (ContextUtils2.getScreenWidth(context) / 2).toFloat()
    }
}
