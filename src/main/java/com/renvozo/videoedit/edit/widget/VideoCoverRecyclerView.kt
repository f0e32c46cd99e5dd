/*
 * Links a horizontal strip of clip covers to playback time in both directions. While the user
 * scrolls, the scroll listener turns the cover under the left padding edge into a time with
 * getCurrentCursorTime, highlights the matching cover and asks the parent ZoomFrameLayout to seek.
 * scrollToTimeLine does the reverse: it maps the timer's current time to an adapter position and
 * pixel offset, then reselects after layout. Both listData and timeLineValue must be set, or every
 * path returns early.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.edit.bean.VideoClip

class VideoCoverRecyclerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attr, defStyleAttr), PlayTimer.TimeLineValueListener {

    var listData: MutableList<VideoClip>? = null

    /**
     * Pixel width of one cover, computed lazily once without locking, so it is read only on the UI
     * thread.
     */
    private val frameWidth by lazy(LazyThreadSafetyMode.NONE) {
        ContextUtils2.dpToPx(context, 72F)
    }

    /**
     * Half the gap between neighbouring covers, in pixels and truncated to Int; it is counted as
     * part of the neighbouring clip's span.
     */
    private val halfDurationSpace by lazy(LazyThreadSafetyMode.NONE) {
        ContextUtils2.dpToPx(context, 4F).toInt()
    }

    private var selectedLayout: ColorfulBorderLayout? = null

    override var timeLineValue: PlayTimer? = null

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Without a timer there is no time to report.
                val playTimer = timeLineValue ?: return
                (parent as? ZoomFrameLayout)?.timeChangeListener?.let {
                    when (newState) {
                        SCROLL_STATE_IDLE -> {
                            it.onTimeChanged(playTimer.currentTime())
                        }
                        SCROLL_STATE_DRAGGING -> {
                            it.onEditFinished()
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Callbacks that arrive in the idle state, such as those after a programmatic
                // jump, are skipped so that only real scrolling seeks.
                if(scrollState == RecyclerView.SCROLL_STATE_IDLE) return

                updateSelectedClip()
                getCurrentCursorTime()?.let {
                    (parent as? ZoomFrameLayout)?.seekTo(it)
                }
            }
        })
    }

    /**
     * Finds the child that crosses the left padding line, allowing halfDurationSpace of slack on
     * each side. It adds the durations of earlier clips to a share of this clip's duration. For
     * example, with frameWidth 200, halfDurationSpace 10, index 1, left -90, paddingLeft 0 and a
     * 4200 ms clip: (90+10)*4200/210 = 2000 ms. Returns null if no child crosses the line.
     */
    private fun getCurrentCursorTime(): Long? {
        val clipData = listData ?: return null
        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView.left - halfDurationSpace <= paddingLeft &&
                childView.right + halfDurationSpace >= paddingLeft) {
                // 重叠区域
                val index = getChildAdapterPosition(childView)
                // Guards against an adapter position that listData does not cover.
                if (index < 0 || index >= clipData.size) return null
                var timeRes = 0L
                for (j in 0 until index) {
                    val clipDuration = clipData[j].durationMs
                    timeRes += clipDuration
                }
                var moveDistance = paddingLeft - childView.left
                var fillFrameWidth = frameWidth
                if (index > 0) {
                    moveDistance += halfDurationSpace
                    fillFrameWidth += halfDurationSpace
                }
                return timeRes + (moveDistance * clipData[index].durationMs / fillFrameWidth).toLong()
            }
        }

        return null
    }

    /**
     * Highlights the first clip whose cumulative end reaches the current time, if its holder is
     * laid out; a time past every clip selects nothing.
     */
    private fun updateSelectedClip() {
        val clipData = listData ?: return
        val playTimer = timeLineValue ?: return
        val currentTime = playTimer.currentTime()
        var duration = 0L
        for ((index, clip) in clipData.withIndex()) {
            duration += clip.durationMs
            if (duration >= currentTime) {
                findViewHolderForAdapterPosition(index)?.itemView?.let {
                    selectLayout(it)
                }
                return
            }
        }
    }

    private fun selectLayout(view: View) {
        // Non-ColorfulBorderLayout views and reselecting the same view change nothing.
        if (selectedLayout != view && view is ColorfulBorderLayout) {
            selectedLayout?.selectedState = false
            selectedLayout = view
            view.selectedState = true
        }
    }

    override fun onTimeLineIdle() {
        // Nothing
    }

    override fun scrollToTimeLine() {
        // Does not move the list while the user is scrolling it.
        if (scrollState != SCROLL_STATE_IDLE) return
        val clipData = listData ?: return
        val playTimer = timeLineValue ?: return
        var duration = playTimer.currentTime()
        var index = 0
        var distance = 0
        for (clip in clipData) {
            // Strict comparison: a time equal to a clip's end stays in that clip at full width.
            // Example: clips of 3000, 5000 and 2000 ms at 4000 ms give index 1 and 1000 ms. With
            // sizes 200/10: -10 + 1000*220/5000 = 34 px.
            if (duration > clip.durationMs) {
                duration -= clip.durationMs
                index++
                continue
            }

            // 重叠区域
            val fillFrameWidth = when (index) {
                0 -> {
                    frameWidth + halfDurationSpace
                }
                clipData.size - 1 -> {
                    distance -= halfDurationSpace
                    frameWidth + halfDurationSpace
                }
                else -> {
                    distance -= halfDurationSpace
                    frameWidth + halfDurationSpace * 2
                }
            }
            distance += (duration * fillFrameWidth / clip.durationMs).toInt()
            break
        }
        // current time lies past every clip: fall back to the first one
        if (index >= clipData.size) index = 0
        val adapterCount = adapter?.itemCount ?: 0
        // An empty adapter has no position to scroll to; later, the index is clamped to the last
        // item.
        if (adapterCount == 0) return
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            if (adapterCount > index) index else adapterCount - 1,
            -distance
        )
        // Waits for the layout pass so that findViewHolderForAdapterPosition can find the new
        // holders.
        post {
            updateSelectedClip()
        }
    }

    /**
     * Converts halfDurationSpace into milliseconds at this clip's scale, where each neighbour adds
     * one half gap to its width. For example, a middle 5000 ms clip with sizes 200/10 gives about
     * 5000*10/220 ≈ 227. Clips are matched by identity, and an absent clip gives 0.
     */
    fun getClipDurationOffset(videoClip: VideoClip): Long {
        val clipData = listData ?: return 0
        val clipIndex = clipData.indexOfFirst {
            it === videoClip
        }
        if (clipIndex < 0) return 0
        var fillFrameWidth = frameWidth
        if (clipIndex > 0) {
            fillFrameWidth += halfDurationSpace
        }
        if (clipIndex < clipData.size - 1) {
            fillFrameWidth += halfDurationSpace
        }
        return (videoClip.durationMs * halfDurationSpace / fillFrameWidth).toLong()
    }
}
