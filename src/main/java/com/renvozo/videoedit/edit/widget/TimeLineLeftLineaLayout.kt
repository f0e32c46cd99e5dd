/*
 * Positions this LinearLayout inside a FrameLayout from a PlayTimer. Whenever the timer is set,
 * reports a change, or the view's size changes, the start margin is recomputed from the x the
 * timer gives for 0L, so the view follows the time line.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renvozo.util.ContextUtils2

class TimeLineLeftLineaLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), PlayTimer.TimeLineValueListener {


    private val halfScreenWidth: Int = ContextUtils2.getScreenWidth(context) / 2

    /**
     * 时间轴的值，如果非null则通过这个值控制时间轴位置
     */
    override var timeLineValue: PlayTimer? = null
        set(value) {
            field = value
            updateLayoutPosition()
        }

    override fun onTimeLineChanged() {
        updateLayoutPosition()
    }

    /**
     * 主动更新时间轴位置的方法，在两种情况下必须主动调用，其一是控件尺寸发生改变时，其二是时间轴产生变化时。
     */
    override fun updateLayoutPosition() {
        val timer = this.timeLineValue ?: return
        // The parent must supply FrameLayout.LayoutParams or this cast throws. The right edge plus
        // marginEnd lands on x: with x 540, width 200 and marginEnd 10, marginStart becomes 330.
        val p = layoutParams as FrameLayout.LayoutParams
        val x = timer.getTimeLinePosition(0L, halfScreenWidth)
        p.marginStart = (x - width - p.marginEnd).toInt()
        layoutParams = p
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the margin update runs after the current layout pass and uses the new width.
        post {
            updateLayoutPosition()
        }
    }
}
