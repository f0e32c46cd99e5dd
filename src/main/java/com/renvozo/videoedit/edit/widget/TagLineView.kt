package com.renvozo.videoedit.edit.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.video.timeline.TimelineSegment
import com.renvozo.videoedit.edit.listener.ActiveTagTouchListener
import videoedit.core.TimelineTouchHandler

/**
 * A row of tags on the editor's timeline, each from its start to its end time, the playhead (the
 * timer's time) at half the screen. Tags that overlap in time form a group: a tap on a lone tag
 * reports the tag, a tap on a group the group (the active tag first). A long press on the active
 * tag lets its handler (eventHandle) drag it; other scrolls move the timeline.
 */
open class TagLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), PlayTimer.TimeLineValueListener, ActiveTagTouchListener.EventTimeListener {

    interface OnItemClickListener {
        fun onItemClick(item: TimelineSegment, item2Seconds: Float)

        fun onGroupClick(groupData: List<TimelineSegment>, item2Seconds: Float)
    }

    private val segments = ArrayList<TimelineSegment>()

    /** The tags grouped by overlap, in time order. */
    protected val groups = ArrayList<MutableList<TimelineSegment>>()

    private var activeSegment: TimelineSegment? = null

    private var onItemClickListener: OnItemClickListener? = null

    val eventHandle = TimelineTouchHandler(context)

    override var timeLineValue: PlayTimer? = null
        set(value) {
            field = value
            eventHandle.clipProvider = value
            invalidate()
        }

    override fun getActiveItem(): TimelineSegment? = activeSegment

    override fun setActiveItem(activeItem: TimelineSegment?) {
        activeSegment = activeItem
        invalidate()
    }

    override fun getData(): MutableList<TimelineSegment> = segments

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /** The x of the playhead. */
    open fun getHalfScreenWidth(): Float = width / 2f

    /** The x of a time in the view. */
    fun timeToX(time: Long): Float = timeLineValue?.getTimeLinePosition(time, getHalfScreenWidth().toInt()) ?: 0f

    /** A colour for a new tag, one of the palette. */
    fun getRandomColorForText(): Int = TAG_COLORS[(Math.random() * TAG_COLORS.size).toInt()]

    /** Puts a tag into the group it overlaps (or a group of its own). */
    fun layoutItem(item: TimelineSegment) {
        val group = groups.firstOrNull { g -> g.any { it !== item && it.startTime < item.endTime && item.startTime < it.endTime } }
        if (group == null) {
            groups.add(mutableListOf(item))
        } else if (group.none { it === item }) {
            group.add(item)
        }
    }

    /** Groups all tags again (their times changed). */
    fun relayout() {
        groups.clear()
        segments.sortedBy { it.startTime }.forEach { item ->
            val last = groups.lastOrNull()
            if (last != null && last.any { item.startTime < it.endTime }) last.add(item) else groups.add(mutableListOf(item))
        }
        invalidate()
    }

    /** Brings a tag under the playhead. */
    fun scrollToItem(item: TimelineSegment) {
        val timer = timeLineValue ?: return
        timer.updateTime(item.startTime)
        (parent as? ZoomFrameLayout)?.dispatchTimeChange() ?: invalidate()
    }

    override fun onTimeLineChanged() {
        invalidate()
    }

    override fun scrollToTimeLine() {
        invalidate()
    }

    /** The group drawn at x (null: none). */
    protected fun groupAt(x: Float): List<TimelineSegment>? = groups.lastOrNull { g ->
        g.any { x >= timeToX(it.startTime) && x <= timeToX(it.endTime) }
    }

    private val gestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                val active = activeSegment
                eventHandle.longPressPending = active != null && e.x >= timeToX(active.startTime) && e.x <= timeToX(active.endTime)
                if (eventHandle.longPressPending) eventHandle.scheduleLongPress(e.downTime)
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                eventHandle.cancelLongPress()
                val group = groupAt(e.x) ?: return performClick()
                val listener = onItemClickListener ?: return false
                if (group.size == 1) {
                    listener.onItemClick(group[0], e.x)
                } else {
                    val active = activeSegment
                    listener.onGroupClick(if (active != null && group.any { it === active }) listOf(active) + group.filter { it !== active } else group, e.x)
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (eventHandle.isAnyEdgeActive()) {
                    return e1 != null && eventHandle.onFling(e1, e2, distanceX, distanceY)
                }
                eventHandle.cancelLongPress()
                eventHandle.longPressPending = false
                (parent as? ZoomFrameLayout)?.scrollByOffset(distanceX, distanceY)
                return true
            }
        }).apply { setIsLongpressEnabled(false) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestureDetector.onTouchEvent(event)
        if (eventHandle.isTouchEnabled()) eventHandle.onTouchEvent(event)
        return handled
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        eventHandle.edgeTimer?.cancel()
    }

    private companion object {
        val TAG_COLORS = intArrayOf(
            Color.parseColor("#FF6B6B"), Color.parseColor("#4ECDC4"), Color.parseColor("#FFD93D"),
            Color.parseColor("#6C5CE7"), Color.parseColor("#00B894"), Color.parseColor("#FD79A8")
        )
    }
}
