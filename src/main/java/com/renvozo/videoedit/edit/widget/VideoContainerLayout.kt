/*
 * A FrameLayout that turns one-finger drags and two-finger pinches into deltas for a VaryListener,
 * and draws guide lines on top of its children. onTouchEvent tracks touchMode and reports
 * onVaryStarted, then a stream of onVary deltas, then onVaryFinished. Drawing depends on lineRect,
 * which callers set and then turn into paths with buildEdgePaths, buildBisectorPaths and
 * buildTrisectorPath. dispatchDraw only reads those paths, so they must be rebuilt whenever
 * lineRect changes. A grid of thirds shows while a finger is down, and dashed edges and centre
 * lines show according to the bits of lineFlag.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.pow
import kotlin.math.sqrt
import display.DensityUtils

class VideoContainerLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    private val strokeWidth = DensityUtils.dpToPxFloat(1f)
    private val halfStrokeWidth = strokeWidth / 2

    private val startMidPoint = PointF()
    private val currentMidPoint = PointF()
    /**
     * Spacing between the two pointers at the last reported pinch step, used to compute the next
     * spacing delta.
     */
    private var lastSpacing: Float = 1f

    private val downPoint = PointF()
    private val lastPoint = PointF()

    /**
     * When false, gestures never enter drag or pinch mode and dispatchDraw draws no guide lines.
     */
    var varyEnable = true

    val lineRect = RectF()

    val horizontalBisectorPath = Path()
    val verticalBisectorPath = Path()
    val trisectorPath = Path()
    val topEdgePath = Path()
    val leftEdgePath = Path()
    val rightEdgePath = Path()
    val bottomEdgePath = Path()

    private var isTouching: Boolean = false

    private val linePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#45D9FC")
            strokeWidth = this@VideoContainerLayout.strokeWidth
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(
                floatArrayOf(DensityUtils.dpToPxFloat(4f), DensityUtils.dpToPxFloat(4f)),
                0f
            )
        }
    }

    private val trisectorPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#66FFFFFF")
            strokeWidth = this@VideoContainerLayout.strokeWidth
            style = Paint.Style.STROKE
        }
    }

    /**
     * 表示触摸模式，其中0是无动作，1是缩放模式，2是拖动模式
     */
    private var touchMode = 0
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    var lineFlag = 0
    var varyListener: VaryListener? = null

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt(((x1 - x2).toDouble().pow(2.0) + (y1 - y2).toDouble().pow(2.0))).toFloat()
    }

    /**
     * Uses pointer indexes 0 and 1 only. Callers reach it only with at least two pointers, either
     * on ACTION_POINTER_DOWN or after computeSpacing has returned more than 10.
     */
    private fun computeMidpoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    private fun computeSpacing(event: MotionEvent): Float {
        return if (event.pointerCount >= 2) {
            distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
        } else {
            0f
        }
    }

    /**
     * Kotlin's infix and binds tighter than ==, so this checks that every bit of flag is set in
     * lineFlag. With lineFlag 5, flag 4 gives true and flag 2 gives false.
     */
    fun hasLineFlag(flag: Int): Boolean {
        return flag == flag and lineFlag
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // super draws the children first, so the guide lines below are painted over them.
        super.dispatchDraw(canvas)
        //隐藏状态和矩形未成形时无须更新参考线
        if (!varyEnable || lineRect.width() <= 0f || lineRect.height() <= 0f) {
            return
        }

        // The grid of thirds shows only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
        if (isTouching) {
            canvas?.drawPath(trisectorPath, trisectorPaint)
        }

        if (lineFlag == 0) {
            return
        }

        if (hasLineFlag(LINE_FLAG_LEFT)) {
            canvas?.drawPath(leftEdgePath, linePaint)
        }
        if (hasLineFlag(LINE_FLAG_TOP)) {
            canvas?.drawPath(topEdgePath, linePaint)
        }
        if (hasLineFlag(LINE_FLAG_RIGHT)) {
            canvas?.drawPath(rightEdgePath, linePaint)
        }
        if (hasLineFlag(LINE_FLAG_BOTTOM)) {
            canvas?.drawPath(bottomEdgePath, linePaint)
        }
        // verticalBisectorPath runs left to right through centerY, so this flag draws the
        // horizontal centre line; the next check draws the vertical one.
        if (hasLineFlag(LINE_FLAG_HORIZONTAL)) {
            canvas?.drawPath(verticalBisectorPath, linePaint)
        }
        if (hasLineFlag(LINE_FLAG_VERTICAL)) {
            canvas?.drawPath(horizontalBisectorPath, linePaint)
        }
    }

    fun updateLineFlag(flag: Int){
        lineFlag = flag or 0
        invalidate()
    }

    fun buildBisectorPaths() {
        horizontalBisectorPath.reset()
        horizontalBisectorPath.moveTo(lineRect.centerX(), lineRect.top)
        horizontalBisectorPath.lineTo(lineRect.centerX(), lineRect.bottom)
        verticalBisectorPath.reset()
        verticalBisectorPath.moveTo(lineRect.left, lineRect.centerY())
        verticalBisectorPath.lineTo(lineRect.right, lineRect.centerY())
    }

    /**
     * Each edge is inset by half the stroke width so the whole stroke falls inside lineRect
     * instead of straddling its border.
     */
    fun buildEdgePaths() {
        topEdgePath.reset()
        topEdgePath.moveTo(lineRect.left, lineRect.top + halfStrokeWidth)
        topEdgePath.lineTo(lineRect.right, lineRect.top + halfStrokeWidth)
        leftEdgePath.reset()
        leftEdgePath.moveTo(lineRect.left + halfStrokeWidth, lineRect.top)
        leftEdgePath.lineTo(lineRect.left + halfStrokeWidth, lineRect.bottom)
        rightEdgePath.reset()
        rightEdgePath.moveTo(lineRect.right - halfStrokeWidth, lineRect.top)
        rightEdgePath.lineTo(lineRect.right - halfStrokeWidth, lineRect.bottom)
        bottomEdgePath.reset()
        bottomEdgePath.moveTo(lineRect.left, lineRect.bottom - halfStrokeWidth)
        bottomEdgePath.lineTo(lineRect.right, lineRect.bottom - halfStrokeWidth)
    }

    /**
     * Draws two horizontal lines at one and two thirds of the height and two vertical lines at one
     * and two thirds of the width. For a 300x600 rect at (0,0), the lines sit at y 200 and 400 and
     * at x 100 and 200.
     */
    fun buildTrisectorPath() {
        val left = lineRect.left
        val top = lineRect.top
        trisectorPath.reset()
        trisectorPath.moveTo(left, top + lineRect.height() / 3f)
        trisectorPath.lineTo(lineRect.right, top + lineRect.height() / 3f)
        trisectorPath.moveTo(left, top + lineRect.height() / 3f * 2f)
        trisectorPath.lineTo(lineRect.right, top + lineRect.height() / 3f * 2)

        trisectorPath.moveTo(left + lineRect.width() / 3f, top)
        trisectorPath.lineTo(left + lineRect.width() / 3f, lineRect.bottom)
        trisectorPath.moveTo(left + lineRect.width() / 3f * 2f, top)
        trisectorPath.lineTo(left + lineRect.width() / 3f * 2f, lineRect.bottom)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                varyListener?.onVaryStarted()
                // Each gesture starts in mode 0, with both reference points at the down position.
                touchMode = 0
                downPoint.set(event.x, event.y)
                lastPoint.set(downPoint)

                isTouching = true
            }
            //计算移动位移
            MotionEvent.ACTION_MOVE -> {
                // Pinch mode reports the change in finger spacing and the shift of the midpoint
                // since the previous step, then makes the current values the new baseline. Spacing
                // 100 to 130 with midpoint (200,300) to (210,295) gives onVary(30, 10, -5), so
                // scale is a pixel difference, not a ratio. Steps with spacing 10 or less are
                // skipped and leave the baseline unchanged.
                if (touchMode == 1) {
                    val currentSpaceDistance = computeSpacing(event)
                    if (currentSpaceDistance > 10f) {
                        computeMidpoint(currentMidPoint, event)
                        varyListener?.onVary(
                            currentSpaceDistance - lastSpacing,
                            currentMidPoint.x - startMidPoint.x,
                            currentMidPoint.y - startMidPoint.y
                        )
                        startMidPoint.set(currentMidPoint)
                        lastSpacing = currentSpaceDistance
                    }
                } else {
                    val x = event.x
                    val y = event.y

                    // Dragging starts only once the finger has moved at least touchSlop from where
                    // it went down. From then on, each move reports the offset from the previous
                    // move, with scale 0.
                    if (varyEnable && distance(x, y, downPoint.x, downPoint.y) >= touchSlop) {
                        touchMode = 2
                    }

                    if (touchMode == 2) {
                        varyListener?.onVary(0f, x - lastPoint.x, y - lastPoint.y)
                    }

                    // Updated even before dragging starts, so the first drag delta is measured
                    // from the latest position, not from the down point.
                    lastPoint.set(x, y)
                }
            }
            //缩放与位移均和手指抬起结束
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                varyListener?.onVaryFinished()

                isTouching = false

                // A completed drag or pinch consumes the up event; otherwise the event falls
                // through to super so normal click handling can run.
                if (touchMode == 2 || touchMode == 1) {
                    return true
                }
            }
            // A second finger switches to pinch mode, even in the middle of a drag, once the two
            // pointers are more than 10 pixels apart.
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (varyEnable) {
                    lastSpacing = computeSpacing(event)
                    if (lastSpacing > 10f) {
                        computeMidpoint(startMidPoint, event)
                        touchMode = 1
                    }
                }
            }
        }
        // For ACTION_DOWN, the rest of the gesture reaches this view only if this returns true,
        // which for default View handling depends on the view being clickable.
        return super.onTouchEvent(event)
    }

    /**
     * Bit values for lineFlag, which can be combined; for example, 1 or 4 shows the left and right
     * edges.
     */
    companion object {
        private const val LINE_FLAG_LEFT = 1
        private const val LINE_FLAG_TOP = 2
        private const val LINE_FLAG_RIGHT = 4
        private const val LINE_FLAG_BOTTOM = 8
        private const val LINE_FLAG_HORIZONTAL = 16
        private const val LINE_FLAG_VERTICAL = 32
    }

    /**
     * onVaryStarted is called on every down, onVary with a spacing delta and x and y offsets in
     * pixels, and onVaryFinished on up or cancel.
     */
    interface VaryListener {
        fun onVaryStarted()
        fun onVary(scale: Float, varyX: Float, varyY: Float)
        fun onVaryFinished()
    }
}
