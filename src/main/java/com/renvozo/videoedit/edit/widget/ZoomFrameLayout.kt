package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renvozo.videoedit.edit.listener.VideoTimelineListener

/**
 * Holds the editor's timeline views: hands them the play timer and tells them when the time or
 * the scale changed; a child the user scrolls seeks through it.
 */
class ZoomFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var listener: VideoTimelineListener? = null
    private var timer: PlayTimer? = null
    private var scaleEnable = true

    /** Hears of times the user picks on the timeline. */
    val timeChangeListener: VideoTimelineListener?
        get() = listener

    fun setTimeChangeListener(listener: VideoTimelineListener?) {
        this.listener = listener
    }

    fun setTimeLineValue(timer: PlayTimer?) {
        this.timer = timer
        timelineViews().forEach { it.timeLineValue = timer }
    }

    /** Whether pinching changes the timeline's scale. */
    fun setScaleEnable(enable: Boolean) {
        scaleEnable = enable
    }

    fun updateTimelineRange() {
        timelineViews().forEach { it.updateLayoutPosition() }
    }

    fun dispatchScaleChange() {
        timelineViews().forEach { it.onTimeLineChanged() }
    }

    /** The views scroll to the timer's time. */
    fun dispatchTimeChange() {
        timelineViews().forEach { it.scrollToTimeLine() }
    }

    /** The timer goes to the time a child was scrolled to; the views draw it. */
    fun seekTo(timeMs: Long) {
        timer?.updateTime(timeMs)
        dispatchScaleChange()
    }

    /** Moves the timeline by so many px (a positive dx shows later times): the timer's time follows. */
    fun scrollByOffset(dx: Float, dy: Float) {
        val timer = timer ?: return
        seekTo((timer.getTime() + dx / timer.pxPerMs).toLong().coerceIn(0L, timer.duration))
        dispatchTimeChange()
    }

    private fun timelineViews(): List<PlayTimer.TimeLineValueListener> =
        (0 until childCount).mapNotNull { getChildAt(it) as? PlayTimer.TimeLineValueListener }
}
