package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.util.ContextUtils2

/**
 * The tag popup's background: a rounded panel behind the list with an arrow under it that points
 * at the tapped tag (the arrow stands at the list's centre, moved by the arrow offset).
 */
class TagItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val arrowHeight = ContextUtils2.dpToPx(context, 6f)

    private val cornerRadius = ContextUtils2.dpToPx(context, 8f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E6222222") }

    private val rect = RectF()

    private val path = Path()

    private var arrowOffset = 0

    fun getArrowHeight(): Float = arrowHeight

    /** Moves the arrow from the list's centre by so many px (negative: to the left). */
    fun setArrowOffset(offset: Int) {
        arrowOffset = offset
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val bottom = parent.height - arrowHeight
        rect.set(0f, 0f, parent.width.toFloat(), bottom)
        c.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        val x = (parent.width / 2 + arrowOffset).toFloat()
            .coerceAtMost(parent.width - cornerRadius - arrowHeight).coerceAtLeast(cornerRadius + arrowHeight)
        path.reset()
        path.moveTo(x - arrowHeight, bottom)
        path.lineTo(x + arrowHeight, bottom)
        path.lineTo(x, bottom + arrowHeight)
        path.close()
        c.drawPath(path, paint)
    }
}
