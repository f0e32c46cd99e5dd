/*
 * A horizontal list that works with a SlideBackLayout found at the top of the hosting Activity's
 * view tree. While the list can still scroll toward negative x, touches switch the slide-back
 * gesture off so that the swipe scrolls the list. The gesture comes back on when the list is at
 * that edge, when a touch ends or is cancelled, or when scrolling goes idle. Separately, a move
 * whose horizontal travel beats its vertical travel by more than one pixel makes the list claim
 * the touch from its parent. scrollPointerId, initialTouchX and initialTouchY come from
 * InnerRecyclerView.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.InnerRecyclerView
import androidx.recyclerview.widget.RecyclerView
import slideback.SlideBackLayout
import app.ui3.DecorViews

class HorizontalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : InnerRecyclerView(context, attrs, defStyleAttr) {

    private var gestureController: SlideBackLayout? = null

    init {
        // Only an Activity context looks up the slide-back layout. Otherwise gestureController
        // stays null, and only the move-claim logic below runs.
        if (context is Activity) {
            gestureController = DecorViews.findTopChild(context)
            if (gestureController != null) {
                // Re-enables the gesture once a fling or drag settles, which covers scrolls that
                // end after the last touch event.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            gestureController!!.setEnableGesture(true)
                        }
                    }
                })
            }
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (gestureController != null) {
            // canScrollHorizontally(-1) is true while content remains toward negative x. Only then
            // is the gesture held off, and only until UP or CANCEL.
            if (canScrollHorizontally(-1)) {
                if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
                    gestureController!!.setEnableGesture(true)
                } else {
                    gestureController!!.setEnableGesture(false)
                }
            } else {
                gestureController!!.setEnableGesture(true)
            }
        }

        if (e.action == MotionEvent.ACTION_MOVE) {
            val scrollPointerIndex = e.findPointerIndex(scrollPointerId)
            // If the tracked pointer is not in this event, the method returns false without
            // consulting the superclass.
            if (scrollPointerIndex < 0) {
                return false
            }

            val x = e.getX(scrollPointerIndex).toInt()
            val y = e.getY(scrollPointerIndex).toInt()

            val dx = x - initialTouchX
            val dy = y - initialTouchY
            // Example: dx 10 and dy 8 give 2, so the list claims the move. dx 5 and dy 4 give 1,
            // which is not above 1, so the decision falls to the superclass.
            if (Math.abs(dx) - Math.abs(dy) > 1) {
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        return super.onInterceptTouchEvent(e)
    }
}
