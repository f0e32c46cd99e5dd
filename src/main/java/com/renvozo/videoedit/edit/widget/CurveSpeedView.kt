/*
 * Draws a clip's speed curve and lets the user reshape it and scrub the playhead. Each
 * CurveSpeedItem becomes a pixel point (scaleTime gives x across bounds, speed gives y on a 0.125x
 * to 8x scale with 1x at the middle), and the points are joined by a smoothed gradient path.
 * Touches go through a GestureDetector. Pressing near a point and dragging it writes the new
 * scaleTime and speed back into the same item and seeks to its x, while dragging elsewhere only
 * seeks. bounds is set in onSizeChanged, so point positions are only meaningful after layout,
 * which is why both the size change and the curveSpeed setter rebuild the points.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.renvozo.util.ContextUtils2
import com.renvozo.util.MathUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.CurveSpeedItem
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.video.VideoEditHelper
import videoedit.core.TimelineMath
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 曲线变速控件
 */
class CurveSpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), PlayTimer.TimeLineValueListener {

    /**
     * Read from a resource array, with white for any entry that can't be read. LinearGradient
     * needs as many colors as the three stop positions given in onSizeChanged.
     */
    private val gradientColors: IntArray

    /**
     * Pixel positions, index-aligned with curveSpeed, so downPointIndex addresses both lists.
     */
    private val points = ArrayList<PointF>()
    private val curvePath = Path()

    private val lineColor: Int
    private val lineWidth: Float
    private val linePaint: Paint
    private val dashEffect: DashPathEffect
    private val cornerRadius: Float
    private val bounds = RectF()
    private val guidePath = Path()

    private val pointRadius: Float
    private val curvePaint: Paint

    private var gradient: LinearGradient? = null

    var videoHelper: VideoEditHelper? = null
    var videoClip: VideoClip? = null

    var curveSpeed: List<CurveSpeedItem>? = null
        set(value) {
            field = value
            // Points are rebuilt from the current bounds. Before the first layout, bounds is empty
            // and the points are placed again in onSizeChanged.
            updatePoints()
            invalidate()
        }

    override var timeLineValue: PlayTimer? = null
        set(value) {
            field = value
            invalidate()
        }

    var timeChangeListener: VideoTimelineListener? = null

    init {
        this.gradientColors = context.resources.obtainTypedArray(R.array.video_tab_gradient_color).let {
            val colorArray = IntArray(it.length())
            for (i in 0 until it.length()) {
                colorArray[i] = it.getColor(i, Color.WHITE)
            }
            it.recycle()
            colorArray
        }
        lineColor = ContextUtils2.getColor(context, R.color.white20)
        lineWidth = ContextUtils2.dpToPx(context, 0.5f)
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = lineWidth
            style = Paint.Style.STROKE
            color = lineColor
        }
        dashEffect = DashPathEffect(
            floatArrayOf(ContextUtils2.dpToPx(context, 4f), ContextUtils2.dpToPx(context, 4f)),
            0f
        )
        cornerRadius = ContextUtils2.dpToPx(context, 4f)

        pointRadius = ContextUtils2.dpToPx(context, 8f)
        curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = ContextUtils2.dpToPx(context, 1.5f)
            color = Color.WHITE
        }
    }

    private fun toAbsoluteTime(time: Long): Long {
        // With no clip the value passes through unchanged. Otherwise startAtMs is added before
        // mapping to timeline time, and the track obtained for the mapping is released afterwards.
        val clip = videoClip ?: return time
        val track = videoHelper?.getTrack(0)
        return TimelineMath.clipToTimelineMs(time + clip.startAtMs, clip, track).apply {
            track?.release()
        }
    }

    private fun toClipTime(time: Long): Long {
        // Unlike toAbsoluteTime, a missing clip yields 0 rather than the input.
        val clip = videoClip ?: return 0
        val track = videoHelper?.getTrack(0)
        return TimelineMath.timelineToClipMs(time, clip, track).apply {
            track?.release()
        }
    }

    private fun fractionToClipTime(fraction: Float): Long {
        // The argument is an x pixel coordinate. It is clamped into bounds and turned into a 0..1
        // fraction, then scaled by durationMsWithClip. For example, with bounds from 20 to 220 and
        // duration 4000, x = 70 gives 0.25, which is 1000 ms.
        val x = MathUtils2.clamp(fraction, bounds.left, bounds.right)
        return ((videoClip?.durationMsWithClip ?: 0) * xToFraction(x)).toLong()
    }

    private fun timeToFraction(time: Long): Float {
        val clip = videoClip ?: return 0f
        // Clip time minus startAtMs, divided by the clip's duration, gives the playhead's 0..1
        // position.
        return (toClipTime(time) - clip.startAtMs).toFloat() / clip.durationMsWithClip
    }

    /**
     * The playhead x in pixels while a drag holds it. When set, it overrides the timer position
     * both in drawing and in getCurrentAbsoluteTime.
     */
    private var dragValue: Float? = null

    fun getCurrentAbsoluteTime(): Long {
        // Both branches produce clip time including startAtMs: the drag branch adds the offset to
        // the duration-relative time, and the other converts the timer value.
        dragValue?.let {
            return fractionToClipTime(it) + (videoClip?.startAtMs ?: 0)
        }
        return toClipTime(timeLineValue?.currentTime() ?: 0)
    }

    fun isDefaultCurve(): Boolean {
        // Uses ==, so two lists match when their items are equal element by element.
        return VideoClip.DEFAULT_CURVE_SPEED == curveSpeed
    }

    override fun onTimeLineChanged() {
        invalidate()
    }

    /** Lets go of the helper and the timer (the speed menu was hidden). */
    fun release() {
        videoHelper = null
        // The setter also calls invalidate, so the playhead stops drawing.
        timeLineValue = null
    }

    fun clearDragValue() {
        dragValue = null
    }

    override fun onTimeLineReleased() {
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt((x1 - x2).toDouble().pow(2.0) + (y1 - y2).toDouble().pow(2.0)).toFloat()
    }

    private fun buildCurvePath() {
        curvePath.reset()
        if (points.isNullOrEmpty()) return
        var lastPoint: PointF = points[0]
        // Each segment's control points sit at the horizontal midpoint with the y of its two ends,
        // giving a flat tangent at every point. An empty list leaves the path reset and nothing
        // drawn.
        curvePath.moveTo(lastPoint.x, lastPoint.y)
        for (i in 1 until points.size) {
            val currentPoint = points[i]
            val middle = (lastPoint.x + currentPoint.x) / 2
            curvePath.cubicTo(
                middle, lastPoint.y,
                middle, currentPoint.y,
                currentPoint.x, currentPoint.y
            )
            lastPoint = currentPoint
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        // The paint is shared with the dashed guides drawn below. The effect must be cleared
        // first, or the frame and centre line would come out dashed from the previous frame.
        linePaint.pathEffect = null
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, linePaint)
        canvas.drawLine(bounds.left, height * 0.5f, bounds.right, height * 0.5f, linePaint)
        linePaint.pathEffect = dashEffect
        canvas.drawPath(guidePath, linePaint)

        curvePaint.style = Paint.Style.STROKE
        // The gradient applies only to the stroked curve. Clearing it keeps the point circles
        // solid white.
        curvePaint.shader = gradient
        canvas.drawPath(curvePath, curvePaint)
        curvePaint.shader = null
        curvePaint.style = Paint.Style.FILL
        for (point in points) {
            canvas.drawCircle(point.x, point.y, pointRadius, curvePaint)
        }

        timeLineValue?.let { playTime ->
            curvePaint.style = Paint.Style.STROKE
            // The playhead uses the drag x if there is one, otherwise the timer time mapped to x.
            // It is clamped so it never leaves the frame.
            val value = MathUtils2.clamp(dragValue ?: fractionToX(timeToFraction(playTime.currentTime())), bounds.left, bounds.right)
            canvas.drawLine(value, bounds.top, value, bounds.bottom, curvePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        guidePath.reset()
        // The guides sit at a quarter and three quarters of the inner height. Under speedToY these
        // are about 4.5x (1 + 0.5 × 7) and 0.5625x (1 − 0.5 × 0.875).
        val availableHeight = height - pointRadius - pointRadius
        guidePath.moveTo(pointRadius, availableHeight * 0.25f + pointRadius)
        guidePath.rLineTo(width - pointRadius - pointRadius, 0f)
        guidePath.moveTo(pointRadius, availableHeight * 0.75f + pointRadius)
        guidePath.rLineTo(width - pointRadius - pointRadius, 0f)

        // bounds is inset by pointRadius on every side so the point circles at the edges stay
        // fully visible.
        bounds.set(pointRadius, pointRadius, width - pointRadius, height - pointRadius)

        gradient = LinearGradient(
            bounds.left, 0f, bounds.right, 0f,
            gradientColors,
            floatArrayOf(0f, 0.39f, 1f),
            Shader.TileMode.CLAMP
        )
        // Points depend on bounds, so they must be rebuilt after it changes.
        updatePoints()
        invalidate()
    }

    private fun updatePoints() {
        points.clear()
        curveSpeed?.forEach {
            points.add(
                PointF(
                    fractionToX(it.scaleTime),
                    speedToY(it.speed)
                )
            )
        }
        buildCurvePath()
    }

    private fun xToFraction(x: Float): Float {
        return (x - bounds.left) / bounds.width()
    }

    private fun fractionToX(fraction: Float): Float {
        // width minus twice pointRadius equals bounds.width(), making this the inverse of
        // xToFraction.
        return (width - pointRadius - pointRadius) * fraction + pointRadius
    }

    // 纵轴映射：中线为 1x，下半区到 0.125x，上半区到 8x
    private fun yToSpeed(y: Float): Float {
        // This is the inverse of speedToY. Below the centre, each pixel removes 0.875/(height/2)
        // from the speed, so bounds.bottom reads 0.125. Above it, each pixel adds 7/(height/2), so
        // bounds.top reads 8.
        return if (y == bounds.centerY()) {
            1f
        } else if (y > bounds.centerY()) {
            (1f - (y - bounds.centerY()) * (abs(0.125f - 1f) / (bounds.height() / 2)))
        } else {
            (1f + (bounds.centerY() - y) * (abs(8 - 1f) / (bounds.height() / 2)))
        }
    }

    private fun speedToY(speed: Float) = if (speed == 1f) {
        bounds.centerY()
    } else if (speed < 1f) {
        // For example, with a bounds height of 200 and speed 0.5, y is bottom − 0.375 ×
        // (100/0.875), about 42.9 px above the bottom.
        bounds.bottom - (speed - 0.125f) * ((bounds.height() / 2) / abs(0.125f - 1f))
    } else {
        bounds.top + (8 - speed) * ((bounds.height() / 2) / abs(8 - 1f))
    }

    private val gestureListener = GestureListener()
    private val gestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(context, gestureListener)
    }

    /**
     * The index of the point grabbed at touch-down in points/curveSpeed, or −1 when none is
     * grabbed.
     */
    var downPointIndex = -1
    /**
     * Whether playback was running at touch-down. It is captured once per gesture and cleared on
     * up or cancel. A null helper counts as playing.
     */
    var downPlaying: Boolean? = null

    private fun applyProgress(fraction: Float, drag: Boolean) {
        // The argument is an x pixel coordinate, converted to clip time and then to timeline time.
        // The listener and the timer both receive that value. Only drags record the x as
        // dragValue.
        val value = toAbsoluteTime(fractionToClipTime(fraction))
        timeChangeListener?.onTimeChanged(value)
        if (drag) {
            dragValue = fraction
        }
        timeLineValue?.updateTime(value)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector runs first, so onDown has already set downPointIndex before the up/cancel
        // branch reads it.
        val handled = gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (downPlaying == null) {
                downPlaying = videoHelper?.isIdle() != true
            }
            timeChangeListener?.onEditFinished()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            var selected = curveSpeed?.getOrNull(downPointIndex) != null
            // event.x is clamped to bounds inside fractionToClipTime, so a release outside the
            // view reports the nearest edge time.
            timeChangeListener?.onProgressEnd(toAbsoluteTime(fractionToClipTime(event.x)))
            // After a point drag, dragValue is kept, holding the playhead on the point until
            // clearDragValue is called. Playback resumes only after a plain scrub.
            if (selected) {
                speedChangeListener?.onSpeedUp()
            } else {
                dragValue = null
                if (downPlaying == true) {
                    videoHelper?.play()
                }
            }
            downPointIndex = -1
            downPlaying = null
        }
        return handled
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            downPointIndex = -1
            var index = 0
            val radius = pointRadius * 2
            for (point in points) {
                // No break, so when hit areas overlap, the highest-index point within twice
                // pointRadius wins.
                if (distance(point.x, point.y, e.x, e.y) <= radius) {
                    downPointIndex = index
                }
                index++
            }
            curveSpeed?.getOrNull(downPointIndex)?.let {
                speedChangeListener?.onSpeedDown(it.speed)
            }
            // Returning true is needed for the detector to deliver the later scroll and tap
            // callbacks.
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (e2 == null) return false
            val size = points.size
            if (downPointIndex in 0 until size) {
                val point = points.getOrNull(downPointIndex) ?: return false
                // Only inner points move sideways, so the first and last keep their x. Each inner
                // point stays one pointRadius away from its neighbours, which keeps the points in
                // x order.
                if (downPointIndex in 1 until (points.size - 1)) {
                    val x1 = points[downPointIndex - 1].x + pointRadius
                    val x2 = points[downPointIndex + 1].x - pointRadius
                    point.x = MathUtils2.clamp(e2.x, x1, x2)
                }
                applyProgress(point.x, true)
                // Clamping y to bounds keeps the derived speed within 0.125 to 8.
                point.y = MathUtils2.clamp(e2.y, bounds.top, bounds.bottom)
                buildCurvePath()
                val speed = yToSpeed(point.y)
                speedChangeListener?.onSpeedChanged(speed)
                // Mutates the items of the list the caller assigned, so the caller sees the edit
                // without the setter running again.
                curveSpeed?.getOrNull(downPointIndex)?.apply {
                    scaleTime = xToFraction(point.x)
                    this.speed = speed
                }
                invalidate()
                return true
            } else {
                applyProgress(e2.x, true)
                invalidate()
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            downPointIndex = -1
            // A tap seeks without setting dragValue, so the playhead goes back to following the
            // timer.
            applyProgress(e.x, false)
            speedChangeListener?.onSingleTap()
            invalidate()
            return true
        }
    }

    var speedChangeListener: SpeedChangeListener? = null

    /**
     * onSpeedDown fires when a point is pressed, with its current speed. onSpeedChanged fires for
     * each drag step, onSpeedUp on release after a point was grabbed, and onSingleTap after a tap
     * has seeked.
     */
    interface SpeedChangeListener {
        fun onSpeedDown(speed: Float)
        fun onSpeedUp()
        fun onSpeedChanged(speed: Float)
        fun onSingleTap()
    }

}
