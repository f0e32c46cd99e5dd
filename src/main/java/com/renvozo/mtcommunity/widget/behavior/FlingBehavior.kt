/*
 * Extends the app bar behavior so that an upward fling of a RecyclerView list that ends at the top
 * also expands the app bar. onNestedFling sets a flag when the fling is fast enough for how far
 * down the list is, and attaches a scroll listener to that list. When the list goes idle with item
 * 0 fully visible and the flag set, the listener expands the app bar and clears the flag. The app
 * bar is captured in layoutDependsOn, and the flag is shared between the fling callback and the
 * listener.
 */
package com.renvozo.mtcommunity.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

class FlingBehavior : AppBarLayout.Behavior {

    constructor()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var appBarLayout: AppBarLayout? = null

    /**
     * Set or cleared by onNestedFling and cleared by the scroll listener once it expands the app
     * bar.
     */
    private var flingDetected = false

    companion object{

        private const val TAG = "FlingBehavior"

        private const val scrollThreshold = 6
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Once the list has settled at the top after a detected fling, expand the app bar
            if (newState == 0) {
                // The list must use a GridLayoutManager, or this cast or the following non-null
                // assertion throws.
                val layoutManager = recyclerView.layoutManager as GridLayoutManager?
                val firstPosition = layoutManager!!.findFirstCompletelyVisibleItemPosition()
                if (firstPosition == 0 && flingDetected) {
                    appBarLayout!!.setExpanded(true, true)
                    flingDetected = false
                }
            }
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: AppBarLayout, dependency: View): Boolean {
        // Kept so the scroll listener, which only receives the RecyclerView, can expand this app
        // bar.
        appBarLayout = child
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, dx: Int, dy: Int, consumed: IntArray) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
    }

    override fun onNestedFling(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Negative velocityY is a fling toward the start of the list; other flings and
        // non-RecyclerView targets leave the flag untouched.
        if (target is RecyclerView && velocityY < 0) {
            // Removing before adding keeps repeated flings from registering the same listener more
            // than once.
            target.removeOnScrollListener(scrollListener)
            target.addOnScrollListener(scrollListener)
            // Adapter position of the topmost laid-out child, or -1 if it has none, which falls
            // into the first branch below.
            val pos = target.getChildAdapterPosition(target.getChildAt(0))

            // Mark an upward fling that is fast enough, relative to the position, to reach the top
            if (pos < scrollThreshold) {
                // Within the first six positions only raw speed counts: -4000 sets the flag and
                // -2500 clears it.
                if (velocityY < -3000) {
                    flingDetected = true
                } else {
                    flingDetected = false
                }
            } else if (Math.abs(velocityY / pos) > 500) {
                // Positions of six or more divide the speed by the position: pos 20 at -12000
                // gives 600 and sets the flag, while -8000 gives 400 and leaves the flag as it
                // was.
                flingDetected = true
            }
        }
        // The base fling handling still runs, and its result is returned.
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed)
    }
}
