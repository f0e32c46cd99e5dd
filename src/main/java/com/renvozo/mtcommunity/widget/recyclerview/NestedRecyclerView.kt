/*
 * A RecyclerView that acts as a nested-scroll parent for vertical scrolling from an inner child,
 * and replays a touch event when that child leaves it unused. onNestedScrollAccepted records the
 * child and clears the flags. onNestedScroll records whether the child consumed vertical movement
 * or left some over. dispatchTouchEvent reads those flags to decide whether to dispatch the same
 * event a second time. The dispatching flag blocks onInterceptTouchEvent during the first pass,
 * and onStopNestedScroll resets all of this state.
 */
package com.renvozo.mtcommunity.widget.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.view.NestedScrollingParent
import androidx.core.view.ViewCompat
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView

/**
 * 同时作为 NestedParent 和 NestedChild
 */
class NestedRecyclerView : LoadMoreRecyclerView,
    NestedScrollingParent {
    private var dispatching = false
    private var nestedTarget: View? = null
    private var targetScrolled = false
    private var unconsumedScroll = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * While a nested target exists, the first dispatch runs with interception suppressed, so the
     * child gets the event. If nothing handled it, or the child reported leftover vertical scroll,
     * the same event is dispatched again with dispatching cleared. On that second pass this list
     * may intercept it and scroll itself.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val nesting = nestedTarget != null
        if (nesting) {
            dispatching = true
        }
        var handled = super.dispatchTouchEvent(ev)
        if (nesting) {

            dispatching = false
            if (!handled || unconsumedScroll) {
                handled = super.dispatchTouchEvent(ev)
            }
        }
        return handled
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean {
        return axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0
    }

    override fun getNestedScrollAxes(): Int {
        return super.getNestedScrollAxes()
    }

    /**
     * Returns false during the first pass of a nested dispatch, so the inner child keeps the
     * event.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return !dispatching && super.onInterceptTouchEvent(e)
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return super.onNestedFling(target, velocityX, velocityY, consumed)
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(target, velocityX, velocityY)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        super.onNestedPreScroll(target, dx, dy, consumed)
    }

    // 内部View 可以滚动的情况而原始的 onInterceptTouchEvent 在此时拦截了事件
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Only the current target's first reported movement decides the outcome. For example, if
        // the child consumes dy 12, targetScrolled locks the gesture to the child until the scroll
        // stops. If instead the child reports dyUnconsumed 30 with nothing consumed,
        // unconsumedScroll triggers the second dispatch. The target's parent is also allowed to
        // intercept again.
        if (target !== nestedTarget) return
        if (targetScrolled) return
        if (dyConsumed != 0) {
            targetScrolled = true
            unconsumedScroll = false
            return
        }
        if (dyUnconsumed != 0) {
            unconsumedScroll = true
            target.parent?.requestDisallowInterceptTouchEvent(false)
            return
        }
    }

    /**
     * Flags are reset only when a vertical scroll is accepted, so a horizontal-only child never
     * becomes nestedTarget.
     */
    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
        if (axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0) {
            nestedTarget = target
            targetScrolled = false
            unconsumedScroll = false
        }
        super.onNestedScrollAccepted(child, target, axes)
    }

    override fun onStopNestedScroll(child: View) {
        nestedTarget = null
        targetScrolled = false
        unconsumedScroll = false
        super.onStopNestedScroll(child)
    }
}
