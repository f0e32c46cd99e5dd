/*
 * Acts as a vertical nested-scrolling parent that lets its content be pulled down when a scrolling
 * child has nothing left to scroll at its top, holding that pull as a negative scrollY.
 * onNestedScroll deepens the pull, onNestedPreScroll takes it back before the child scrolls, and
 * onNestedFling records the fling velocity. When the nested scroll stops, settle either slides
 * back to 0 or slides far down. computeScroll steps the OverScroller each frame and tells the
 * listener once after a slide to the end finishes.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.OverScroller
import android.widget.RelativeLayout
import androidx.core.view.NestedScrollingParent
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import display.DensityUtils

class ScrollRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), NestedScrollingParent {

    private var parentHelper: NestedScrollingParentHelper? = null
    internal var scroller: OverScroller? = null

    /**
     * Pull distance that decides settle's choice: 30% of the screen height, e.g. 600 for a
     * 2000-pixel screen.
     */
    internal var limitHeight = 0
    internal var maxHeight = 0

    internal var scrollToEnd = false

    private var lastFlingVelocity = 0f

    internal var enableScroll = true

    private var onScrollListener: OnScrollListener? = null

    init {
        initialize(context)
    }

    private fun initialize(context: Context) {
        parentHelper = NestedScrollingParentHelper(this)
        scroller = OverScroller(getContext())
        maxHeight = DensityUtils.getScreenHeight()
        limitHeight = (maxHeight * 0.3).toInt()
    }

    /**
     * With limitHeight 600, a pull to scrollY -400 with recorded velocity -1000 springs back,
     * while -700, or -400 with velocity -5000, slides to the end. The recorded velocity is cleared
     * only on the spring-back branch.
     */
    private fun settle() {
        if (scrollY >= 0) return
        // A short pull without a fast downward last fling (4000 or more) springs back. A pull past
        // limitHeight or a fast downward fling slides to the end.
        if (Math.abs(scrollY) < limitHeight && lastFlingVelocity > -maxFlingVelocity) {
            lastFlingVelocity = 0f
            animateToStart()
        } else {
            animateToEnd()
        }
    }

    fun animateToEnd() {
        scrollToEnd = true
        // The scroll moves by -maxHeight + scrollY, so it ends at 2 * scrollY - maxHeight: from
        // -300 with maxHeight 2000 it moves 2300 down to -2600.
        scroller!!.startScroll(0, scrollY, 0, -maxHeight + scrollY, scrollDuration)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /**
     * Runs on every draw. Once the scroller is done, or enableScroll is false, and scrollToEnd is
     * set, the listener fires and is dropped, so it hears at most once per setOnScrollListener
     * call; scrollToEnd is not reset here.
     */
    override fun computeScroll() {
        if (enableScroll && scroller != null && scroller!!.computeScrollOffset()) {
            scrollTo(0, scroller!!.currY)
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (scrollToEnd) {
            onScrollListener?.onScrollFinished()
            onScrollListener = null
        }
    }

    fun animateToStart() {
        // Moves by -scrollY, so it always ends at 0.
        scroller!!.startScroll(0, scrollY, 0, -scrollY, scrollDuration)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    fun setOnScrollListener(onScrollListener: OnScrollListener) {
        this.onScrollListener = onScrollListener
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Only records velocityY for settle; returning false leaves the fling to the child.
        lastFlingVelocity = velocityY
        return false
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While pulled down, an upward child scroll first pulls this layout back, clamped so it
        // stops at 0. The whole dy is reported consumed, so the child does not move; e.g. scrollY
        // -50 and dy 80 scroll by 50 and consume 80.
        if (scrollY < 0 && dy > 0) {
            scrollBy(0, Math.min(dy, Math.abs(scrollY)))
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // A negative leftover means the child is at its top and the finger still moves down, so
        // the leftover deepens the pull.
        if (dyUnconsumed < 0) {
            scrollBy(0, dyUnconsumed)
        }
    }

    override fun getNestedScrollAxes(): Int {
        return ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
        parentHelper!!.onNestedScrollAccepted(child, target, axes)
        // Stops any running settle animation so the new drag continues from the current scrollY.
        scroller!!.abortAnimation()
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean {
        val result = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0
        if (enableScroll && result && scrollToEnd) {

        }
        if (result) {
            // Keeps ancestors from intercepting the rest of the accepted vertical gesture.
            requestDisallowInterceptTouchEvent(true)
        }
        return result
    }

    override fun onStopNestedScroll(target: View) {
        parentHelper!!.onStopNestedScroll(target)
        // Chooses the final position once the child's nested scroll ends, using the last velocity
        // onNestedFling recorded.
        settle()
    }

    interface OnScrollListener {
        fun onScrollFinished()
    }

    companion object {
        private const val scrollDuration = 200
        private const val maxFlingVelocity = 4000
    }
}
