package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import com.renvozo.videoedit.edit.listener.VideoTimelineListener

/**
 * Holds the editor's timeline views: hands them the play timer and tells them when the time or
 * the scale changed; a child the user scrolls seeks through it. A pinch zooms the timeline (its
 * scale, while scaling is enabled).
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

    // video-extra: the pinch zoom (ZoomGestureListener) and the music menu's calls.

    /** Hears a pinch on the timeline begin and end. */
    open class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        open fun onScaleEnd() {}
    }

    var scaleListener: ScaleListener? = null

    private val scaleDetector = ScaleGestureDetector(context, ZoomGestureListener(this))

    /** When the last pinch ended (uptime ms): a scroll of the gesture that pinched moves nothing. */
    private var lastScaleEventTime = -1L

    /** A scroll a child passes on moves the timeline. */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e1 != null && e1.downTime <= lastScaleEventTime) return false
            scrollByOffset(distanceX, 0f)
            return true
        }
    }

    val timeLineValue: PlayTimer?
        get() = timer

    fun getGestureListener(): GestureDetector.SimpleOnGestureListener = gestureListener

    /** The timeline's scale becomes so many px per ms; the views lay out and draw at it. */
    fun setTimeLineValue(pxPerMs: Float) {
        val timer = timer ?: return
        timer.pxPerMs = pxPerMs
        updateTimelineRange()
        refresh()
    }

    /** Back to the timeline's first scale. */
    fun resetZoom() {
        val timer = timer ?: return
        timer.resetScale()
        setTimeLineValue(timer.pxPerMs)
    }

    /** The views draw the timer's scale and scroll to its time. */
    fun refresh() {
        dispatchScaleChange()
        dispatchTimeChange()
    }

    fun setLastScaleEventTime(time: Long) {
        lastScaleEventTime = time
        scaleListener?.onScaleEnd()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (scaleEnable) scaleDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        scaleDetector.isInProgress || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean = scaleDetector.isInProgress || super.onTouchEvent(event)
}
