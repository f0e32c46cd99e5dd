package com.renvozo.videoedit.edit.widget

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

    private var time = 0L

    fun getTime(): Long = time

    fun currentTime(): Long = time

    fun updateTime(timeMs: Long) {
        time = timeMs
    }
}
