/*
 * A list that records where each touch started and asks its parent not to intercept while the drag
 * is more horizontal than vertical. Down and pointer-down events reset the tracked pointer and the
 * start point, and block parent interception right away. Each move compares the distance from the
 * start point on both axes, then either keeps the block or lifts it so the parent can take over a
 * vertical drag. onTouchEvent repeats the down and move handling for the events that reach it
 * rather than onInterceptTouchEvent. Both methods return the superclass result, except when the
 * tracked pointer is missing from a move.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class InterceptRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Start coordinates in pixels, rounded to the nearest int. They can be read from outside but
     * are written only by this class's touch handlers.
     */
    var initialTouchX = 0
        private set
    var initialTouchY = 0
        private set

    /**
     * -1 stands for no pointer. A move that arrives before any down event finds no index for it
     * and returns false.
     */
    private var activePointerId = -1
    private var lastTouchX = 0
    private var lastTouchY = 0

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val actionIndex = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = e.getPointerId(0)
                // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10.6
                // becomes 11.1 and then 11.
                lastTouchX = (e.x + 0.5f).toInt()
                initialTouchX = lastTouchX
                lastTouchY = (e.y + 0.5f).toInt()
                initialTouchY = lastTouchY
                parent.requestDisallowInterceptTouchEvent(true)
            }
            // A new finger becomes the tracked pointer and restarts the start point, so the
            // direction is judged from where that finger landed.
            MotionEvent.ACTION_POINTER_DOWN -> {
                activePointerId = e.getPointerId(actionIndex)
                lastTouchX = (e.getX(actionIndex) + 0.5f).toInt()
                initialTouchX = lastTouchX
                lastTouchY = (e.getY(actionIndex) + 0.5f).toInt()
                initialTouchY = lastTouchY
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val scrollPointerIndex = e.findPointerIndex(activePointerId)
                if (scrollPointerIndex < 0) {
                    return false
                }

                val x = e.getX(scrollPointerIndex).toInt()
                val y = e.getY(scrollPointerIndex).toInt()

                val dx = x - initialTouchX
                val dy = y - initialTouchY
                // Example: dx 12 and dy 5 keep the block. dx 3 and dy 3 tie, so the block is
                // lifted and the parent may intercept.
                if (Math.abs(dx) > Math.abs(dy)) {
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // This matches on action rather than actionMasked and has no pointer-down branch, so a
        // second finger does not change the tracked pointer here.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                lastTouchX = (event.x + 0.5f).toInt()
                initialTouchX = lastTouchX
                lastTouchY = (event.y + 0.5f).toInt()
                initialTouchY = lastTouchY
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val scrollPointerIndex = event.findPointerIndex(activePointerId)
                if (scrollPointerIndex < 0) {
                    return false
                }

                val x = event.getX(scrollPointerIndex).toInt()
                val y = event.getY(scrollPointerIndex).toInt()

                val dx = x - initialTouchX
                val dy = y - initialTouchY
                if (Math.abs(dx) > Math.abs(dy)) {
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
