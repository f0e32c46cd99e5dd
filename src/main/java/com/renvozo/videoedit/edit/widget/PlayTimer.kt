package com.renvozo.videoedit.edit.widget

import android.content.res.Resources

/**
 * The editor's timeline clock: the time (ms) the playhead stands at. The timeline views follow it
 * (a ZoomFrameLayout hands it to its children).
 */
class PlayTimer {

    /** A timeline view that follows a PlayTimer. */
    interface TimeLineValueListener {
        var timeLineValue: PlayTimer?

        /** The timeline's scale or the time changed: draw again. */
        fun onTimeLineChanged() {}

        fun onTimeLineIdle() {}

        fun onTimeLineReleased() {}

        /** Scroll so that the timer's time stands under the playhead. */
        fun scrollToTimeLine() {}

        fun updateLayoutPosition() {}
    }

    /** The playhead's time, as a property (the sticker menu's tag listeners set it). */
    var time = 0L
        @JvmName("timeMs") get
        @JvmName("timeMs") set

    /** A time the timeline holds still at while an edge is dragged (-1: none). */
    private var fixedTime = -1L

    /** The timeline's length, in ms. */
    var duration = 0L

    /** The timeline's scale: px per ms (a second is 40dp wide, as the frame strip draws it). */
    var pxPerMs = defaultPxPerMs()

    fun getTime(): Long = time

    fun setTime(timeMs: Long) {
        time = timeMs
    }

    /** The shortest a clip can be cut to, in ms. */
    fun getMinDuration(): Long = MIN_DURATION_MS

    fun setFixedTime(timeMs: Long) {
        fixedTime = timeMs
    }

    /** The time to seek to: the fixed time while one is set, else the time. */
    fun getSeekTime(): Long = if (fixedTime >= 0) fixedTime else time

    /** The x of a time from the timeline's start, in px. */
    fun timeToX(timeMs: Long): Float = timeMs * pxPerMs

    /** The width of a length of time on the timeline, in px. */
    fun timeToWidth(timeMs: Long): Float = timeMs * pxPerMs

    /** The x of a time on a timeline whose playhead (the timer's time) stands at playheadX. */
    fun getTimeLinePosition(timeMs: Long, playheadX: Int): Float = playheadX + (timeMs - time) * pxPerMs

    /** Back to the start, nothing fixed. */
    fun reset() {
        time = 0L
        fixedTime = -1L
    }

    fun currentTime(): Long = time

    fun updateTime(timeMs: Long) {
        time = timeMs
    }

    private companion object {
        const val MIN_DURATION_MS = 100L
    }

    // video-extra: the timeline touch handler's call.

    /** The length of time a width on the timeline stands for, in ms. */
    fun lengthToTime(length: Float): Long = (length / pxPerMs).toLong()

    // video-extra: the timeline zoom's reset.

    /** Back to the first scale. */
    fun resetScale() {
        pxPerMs = defaultPxPerMs()
    }

    private fun defaultPxPerMs(): Float = Resources.getSystem().displayMetrics.density * 40f / 1000f
}
