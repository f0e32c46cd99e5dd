package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.video.timeline.VideoFrameData
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.edit.adapter.VideoFrameAdapter
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.video.VideoEditHelper

/**
 * The clips' frame strip on the editor's timeline: one frame per second of each clip (the last
 * one as wide as the time left); it follows the play timer.
 */
class VideoFrameRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs), PlayTimer.TimeLineValueListener {

    override var timeLineValue: PlayTimer? = null

    private var frameWidth = ContextUtils2.dpToPx(context, 40f).toInt()

    private val frames = ArrayList<VideoFrameData>()

    /** The frames on the strip, in order. */
    val listData: List<VideoFrameData>
        get() = frames

    /** The clips the strip shows. */
    var videoData: List<VideoClip>? = null
        private set

    /** Half the gap the strip leaves between two clips, in px (its frames stand edge to edge). */
    val halfDurationSpace = 0

    private var hasBorder = true

    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = ContextUtils2.dpToPx(context, 1f)
    }

    private var videoHelper: VideoEditHelper? = null

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    }

    fun setVideoData(clips: List<VideoClip>) {
        videoData = clips
        frames.clear()
        var clipStartMs = 0L
        for (clip in clips) {
            val count = ((clip.durationMs + FRAME_MS - 1) / FRAME_MS).toInt().coerceAtLeast(1)
            for (i in 0 until count) {
                val last = i == count - 1
                val width = if (last) ((clip.durationMs - i * FRAME_MS) * frameWidth / FRAME_MS).toInt().coerceAtLeast(1) else frameWidth
                frames.add(VideoFrameData(clip, clipStartMs + i * FRAME_MS, clip.startAtMs + i * FRAME_MS, width, i == 0, last, 0))
            }
            clipStartMs += clip.durationMs
        }
        adapter = VideoFrameAdapter(frames, frameWidth)
    }

    /** The clip of the frame under the x, null where there is none. */
    fun findClipAt(x: Float): VideoClip? {
        val child = findChildViewUnder(x, height / 2f) ?: return null
        return frames.getOrNull(getChildAdapterPosition(child))?.videoClip
    }

    /** The frames again from the clips (their lengths may have changed). */
    fun refreshFrames() {
        videoData?.let { setVideoData(it) }
    }

    /** With a border the strip is framed (no clip selected: the select area frames one). */
    fun setHasBorder(hasBorder: Boolean) {
        this.hasBorder = hasBorder
        invalidate()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        if (hasBorder) canvas.drawRect(paddingLeft.toFloat(), 0f, (width - paddingRight).toFloat(), height.toFloat(), borderPaint)
    }

    fun setVideoHelper(helper: VideoEditHelper?) {
        videoHelper = helper
    }

    /** Stops a fling or the scroll that follows the playing. */
    fun stopAutoScroll() {
        stopScroll()
    }

    /** The frame holding the timer's time comes under the playhead (the left padding). */
    override fun scrollToTimeLine() {
        val time = (timeLineValue ?: videoHelper?.playTimer)?.currentTime() ?: return
        val index = frames.indexOfLast { it.time <= time }
        if (index < 0 || scrollState != SCROLL_STATE_IDLE) return
        val offset = ((time - frames[index].time) * frameWidth / FRAME_MS).toInt()
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, -offset)
    }

    /** A second's frame is as wide as the timer's scale makes it (a pinch zooms the timeline). */
    override fun onTimeLineChanged() {
        val width = timeLineValue?.timeToWidth(FRAME_MS)?.toInt() ?: return
        if (width <= 0 || width == frameWidth) return
        frameWidth = width
        refreshFrames()
        scrollToTimeLine()
    }

    /** The clip whose frames are selected (SelectedFrameDecoration outlines them), null for none. */
    var selectedClip: VideoClip? = null
        set(value) {
            field = value
            invalidate()
        }

    /** The box of the selected clip's frames on screen; empty without a selection or with none shown. */
    fun fillSelectedBounds(bounds: RectF) {
        bounds.setEmpty()
        val clip = selectedClip ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (frames.getOrNull(getChildAdapterPosition(child))?.videoClip !== clip) continue
            val box = RectF(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat())
            if (bounds.isEmpty) bounds.set(box) else bounds.union(box)
        }
    }

    private companion object {
        const val FRAME_MS = 1000L
    }
}
