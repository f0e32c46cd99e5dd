/*
 * Draws time segments as rounded bars on a timeline strip, each topped with an icon loaded
 * asynchronously, and turns taps into item clicks. The attached PlayTimer maps times to x
 * positions; every draw and hit test measures from halfScreenWidth, where the current time sits.
 * Icons come from Glide into a URL-keyed cache, and each finished load triggers a redraw. Touches
 * feed both a GestureDetector and the TimelineTouchHandler. Scrolls and flings are forwarded to
 * the parent ZoomFrameLayout.
 */
package com.renvozo.videoedit.edit.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.edit.listener.ActiveTagTouchListener
import storage.StorageUtil
import app.video.timeline.TimelineSegment
import videoedit.core.TimelineTouchHandler

/** 在时间轴上按时间段绘制标签及其图标 **/
class SeriesTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), PlayTimer.TimeLineValueListener, ActiveTagTouchListener.EventTimeListener {

    interface OnItemClickListener {
        fun onItemClick(data: TimelineSegment, x: Float)
    }

    /**
     * Returns null when no timeline is attached. Otherwise it returns the first segment in list
     * order whose on-screen span contains x, so where segments overlap, the earlier one wins.
     */
    private fun segmentAt(x: Float): TimelineSegment? {
        val timeLine = timeLineValue ?: return null
        return data.firstOrNull { item ->
            val start = timeLine.getTimeLinePosition(item.startTime, halfScreenWidth)
            val end = timeLine.getTimeLinePosition(item.endTime, halfScreenWidth)
            x in start..end
        }
    }


    private val segments = ArrayList<TimelineSegment>()

    /**
     * 当前选中的项
     */
    private var activeSegment: TimelineSegment? = null

    private val cornerRadius = ContextUtils2.dpToPx(context, 4f)

    private val halfScreenWidth = ContextUtils2.getScreenWidth(context) / 2

    private val normalColor = ContextUtils2.getColor(context, com.renvozo.videoedit.R.color.color_bright_cyan_30)

    private val activeColor = ContextUtils2.getColor(context, com.renvozo.videoedit.R.color.color_bright_cyan)

    private val rect = RectF()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val bitmapSize = ContextUtils2.dpToPx(context, 24f).toInt()

    private val bitmapPadding = ContextUtils2.dpToPx(context, 2f)

    /**
     * Keys are the raw content strings passed to loadBitmap, not the resolved request URLs.
     */
    private val bitmapCache = HashMap<String, Bitmap>()

    // 缓存未命中时异步加载，加载完成后写入缓存并重绘
    private fun loadBitmap(url: String): Bitmap? {
        // On a cache hit, the cached bitmap is returned. On a miss, a load starts and this call
        // returns null, so the icon is skipped until onResourceReady fills the cache and
        // invalidates.
        var bitmap = bitmapCache[url]
        if (bitmap == null) {
            val requestUrl = if (URLUtil.isNetworkUrl(url)) {
                url
            } else {
                val externalDir = StorageUtil.getExternalStorageDirectory()
                val inputUrl = if (url.startsWith(externalDir)) {
                    url
                } else {
                    "file:///android_asset/$url"
                }

                inputUrl
            }
            Glide.with(this)
                .asBitmap()
                .load(requestUrl)
                .into(object : SimpleTarget<Bitmap>(bitmapSize, bitmapSize) {
                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadCleared(placeholder)
                        // Drops the cleared bitmap so a later draw requests it again instead of
                        // drawing a recycled resource.
                        bitmapCache.remove(url)
                        invalidate()
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        bitmapCache[url] = resource
                        invalidate()
                    }
                })
        }
        return bitmap
    }

    override fun onTimeLineChanged() {
        // Converts the touch handler's minimum scroll distance from pixels into a time offset at
        // the current scale, falling back to 0 with no timeline.
        eventHandle.startOffset = timeLineValue?.lengthToTime(eventHandle.minScrollDistance) ?: 0L
        invalidate()
    }

    override fun scrollToTimeLine() {
        invalidate()
    }

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, paint)
    }

    override fun getActiveItem() = activeSegment

    override fun getData() = segments

    val eventHandle = TimelineTouchHandler(context)

    private var onItemClickListener: OnItemClickListener? = null

    override var timeLineValue: PlayTimer? = null
        set(timeLine) {
            field = timeLine
            // The touch handler reads clip and time data from the same timeline this view draws
            // against.
            eventHandle.clipProvider = timeLine
            invalidate()
        }

    fun newSegment(path: String, start: Long, end: Long): TimelineSegment {
        // The segment passes through add, so it is clamped and stored before being returned.
        return TimelineSegment(normalColor, start, end, 2, path).apply {
            add(this)
        }
    }

    fun clampToTimeLine(segment: TimelineSegment) {
        // Does nothing without a timeline. With a duration of 10000, a segment spanning
        // -500..12000 becomes 0..10000.
        val timeMachine = timeLineValue ?: return
        if (segment.startTime < 0) {
            segment.startTime = 0
        }
        if (segment.endTime > timeMachine.duration) {
            segment.endTime = timeMachine.duration
        }
    }

    fun add(segment: TimelineSegment) {
        clampToTimeLine(segment)
        data.add(segment)
    }

    fun remove(segment: TimelineSegment) {
        // Matches by identity, so an equal but distinct segment is not removed. A missing segment
        // leaves the list unchanged but still redraws.
        val index = data.indexOfFirst { it === segment }
        if (index in 0 until data.size) {
            data.removeAt(index)
        }
        invalidate()
    }

    fun clear() {
        data.clear()
        // Clears the selection as well, since the active item would otherwise point at a removed
        // segment.
        setActiveItem(null)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops any running edge-scroll timer so it cannot fire after the view leaves the window.
        eventHandle.edgeTimer?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val timeLine = timeLineValue ?: return
        // Derives the visible time window from the current time. If 1 px is 10 ms, with width
        // 1080, halfScreenWidth 540 and current time 5000, the window is -400..10400.
        val startTime = timeLine.currentTime() - timeLine.lengthToTime(halfScreenWidth.toFloat())
        val endTime = timeLine.currentTime() + timeLine.lengthToTime((width - halfScreenWidth).toFloat())
        data.forEach { item ->
            if (item.startTime < endTime && item.endTime > startTime) {
                val startX = timeLine.getTimeLinePosition(item.startTime, halfScreenWidth)
                val endX = timeLine.getTimeLinePosition(item.endTime, halfScreenWidth)
                rect.set(startX, 0f, endX, height.toFloat())
                paint.color = if (item === getActiveItem()) activeColor else normalColor
                canvas.save()
                // Clipping to the bar keeps the icon inside segments narrower than the icon.
                canvas.clipRect(rect)
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

                val bitmap = loadBitmap(item.content)
                if (bitmap != null) {
                    // With bitmapSize 72 and padding 6, the icon spans startX+6..startX+60
                    // horizontally and 6..60 vertically.
                    rect.set(
                        startX + bitmapPadding,
                        bitmapPadding,
                        startX + bitmapSize - bitmapPadding - bitmapPadding,
                        bitmapSize - bitmapPadding - bitmapPadding
                    )
                    paint.color = Color.WHITE
                    canvas.drawBitmap(bitmap, null, rect, paint)
                }
                // Pairs with save above, so each segment's clip does not carry over to the next.
                canvas.restore()
            }
        }
    }

    private val gestureListener = GestureListener()

    private val gestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        // Long press is disabled, so taps and scrolls are the only gestures this detector reports.
        GestureDetector(context, gestureListener).apply { setIsLongpressEnabled(false) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both handlers see every event, but only the gesture detector's result decides whether
        // the event is consumed.
        var handled = gestureDetector.onTouchEvent(event)
        eventHandle.onTouchEvent(event)
        return handled
    }

    override fun setActiveItem(activeItem: TimelineSegment?) {
        this.activeSegment = activeItem
        invalidate()
    }

    fun getOnItemClickListener() = onItemClickListener

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        private var downItem: TimelineSegment? = null

        override fun onDown(e: MotionEvent?): Boolean {
            eventHandle.cancelLongPress()
            if (e != null) {
                // Returning true for every non-null down keeps the event stream coming, so tap,
                // scroll and fling callbacks can fire later. The segment is fixed at touch-down.
                downItem = segmentAt(e.x)
                return true
            }
            downItem = null
            return super.onDown(e)
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (e != null) {
                // Taps that happen during edge scrolling are swallowed and not reported as clicks.
                if (eventHandle.edgeScrolling) {
                    return false
                }
                val item = downItem ?: return false
                // Reports the segment found at touch-down, together with the x of the up event.
                onItemClickListener?.onItemClick(item, e.x)
            }
            return super.onSingleTapUp(e)
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The parent must be a ZoomFrameLayout; otherwise this cast throws ClassCastException.
            // Scrolls are always reported as handled.
            val parentView = parent as ZoomFrameLayout
            val zoomFrameGestureListener = parentView.getGestureListener()
            zoomFrameGestureListener.onScroll(e1, e2, distanceX, distanceY)
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            val parentView = parent as ZoomFrameLayout
            return parentView.getGestureListener().onFling(e1, e2, velocityX, velocityY)
        }
    }
}
