package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renvozo.util.ContextUtils2

/**
 * The time ruler over the editor's timeline: a tick each second of the play timer's scale, the
 * timer's time at the middle of the view.
 */
class RulerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), PlayTimer.TimeLineValueListener {

    override var timeLineValue: PlayTimer? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = ContextUtils2.dpToPx(context, 1f)
    }

    override fun onTimeLineChanged() {
        invalidate()
    }

    override fun scrollToTimeLine() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val timer = timeLineValue ?: return
        val originX = width / 2f - timer.timeToX(timer.getTime())
        var second = 0L
        while (second <= timer.duration) {
            val x = originX + timer.timeToX(second)
            canvas.drawLine(x, 0f, x, height / 2f, paint)
            second += 1000L
        }
    }
}
