/*
 * Sets how a nested RecyclerView intercepts touches by handling only single-pointer events. On
 * ACTION_DOWN it records the rounded touch point and starts a nested scroll on the axes the layout
 * manager allows. On ACTION_MOVE it compares travel against its own slop value, which
 * setScrollingTouchSlop keeps in step with RecyclerView's slop setting. Every single-pointer event
 * then goes to RecyclerView's own interception. A layout manager must be set before touches
 * arrive, because it is dereferenced with !!.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * 内部列表，重写 onInterceptTouchEvent 与 setScrollingTouchSlop，按自身的滑动阈值记录触摸位置
 */
open class InnerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Holds the rounded X of the latest down event. Callers can read it, but only this class
     * writes it.
     */
    @get:JvmName("getInitialTouchX")
    var initialTouchX: Int = 0
        private set

    @get:JvmName("getInitialTouchY")
    var initialTouchY: Int = 0
        private set

    private var mLastTouchX = 0

    private var mLastTouchY = 0

    @get:JvmName("getScrollPointerId")
    protected var scrollPointerId = INVALID_POINTER
        private set

    /**
     * Starts at the platform default slop in pixels. setScrollingTouchSlop replaces it when the
     * default or paging constant is passed.
     */
    protected var mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Kept as 1 or 0 so it can be OR-ed straight into the nested-scroll axis flags below,
        // where horizontal is 1 and vertical is 2.
        val canScrollHorizontally = if (layoutManager!!.canScrollHorizontally()) 1 else 0
        val canScrollVertically = layoutManager!!.canScrollVertically()

        // Any event with more than one pointer is never intercepted, and it also skips
        // RecyclerView's own interception.
        if (e.pointerCount > 1) {
            return false
        }
        val action = e.actionMasked
        val actionIndex = e.actionIndex
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                scrollPointerId = e.getPointerId(0)
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // pixel, so 10.6 becomes 11 and 10.4 becomes 10.
                mLastTouchX = (e.x + 0.5f).toInt()
                initialTouchX = mLastTouchX
                mLastTouchY = (e.y + 0.5f).toInt()
                initialTouchY = mLastTouchY
                // The axes become 3 when both directions scroll, 2 for vertical only and 1 for
                // horizontal only. The second argument 0 marks a touch-driven nested scroll.
                startNestedScroll(if (canScrollVertically) canScrollHorizontally or 2 else canScrollHorizontally, 0)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                scrollPointerId = e.getPointerId(actionIndex)
                mLastTouchX = (e.getX(actionIndex) + 0.5f).toInt()
                initialTouchX = mLastTouchX
                mLastTouchY = (e.getY(actionIndex) + 0.5f).toInt()
                initialTouchY = mLastTouchY
            }

            MotionEvent.ACTION_MOVE -> {
                // Returns -1 when the tracked pointer is not in this event, and the move is then
                // not intercepted.
                val index = e.findPointerIndex(scrollPointerId)
                if (index < 0) {
                    return false
                }
                val x = (e.getX(index) + 0.5f).toInt()
                val y = (e.getY(index) + 0.5f).toInt()
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    val dx = x - initialTouchX
                    val dy = y - initialTouchY
                    // The move must pass the slop and also lead on its own axis. With a slop of 8,
                    // dx=10 and dy=4 record X, while dx=10 and dy=12 do not.
                    if (canScrollHorizontally != 0 && abs(dx) > mTouchSlop && abs(dx) > abs(dy)) {
                        mLastTouchX = x
                    }
                    if (canScrollVertically && abs(dy) > mTouchSlop && abs(dy) > abs(dx)) {
                        mLastTouchY = y
                    }
                }
            }
        }
        // The rounded positions above only update this class's own fields, so the final intercept
        // decision stays with RecyclerView.
        return super.onInterceptTouchEvent(e)
    }

    override fun setScrollingTouchSlop(slopConstant: Int) {
        super.setScrollingTouchSlop(slopConstant)
        val vc = ViewConfiguration.get(context)
        // Super runs first so RecyclerView applies the constant too. Any other constant leaves
        // mTouchSlop unchanged.
        when (slopConstant) {
            TOUCH_SLOP_DEFAULT -> mTouchSlop = vc.scaledTouchSlop
            TOUCH_SLOP_PAGING -> mTouchSlop = vc.scaledPagingTouchSlop
        }
    }


    companion object {
        private const val INVALID_POINTER = -1
    }
}
