/*
 * Hosts one back button that can be dragged vertically and tapped. The constructor inflates it at
 * the offset stored in DragBackButtonManager.topMargin. A ViewDragHelper callback clamps each move
 * between the status bar and the layout's bottom, then writes the new top back to that shared
 * value. onInterceptTouchEvent claims gestures that start on the button, and onTouchEvent feeds
 * them to the helper; a release with little movement becomes a click.
 */
package com.renvozo.meitupic.modularembellish.communitypop

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.modularembellish.R
import editor.overlay.DragBackButtonManager
import display.DensityUtils
import kotlin.math.abs

class DragBackButtonLayout : FrameLayout {

    private val dragHelper: ViewDragHelper
    /**
     * Read once per instance and used as the smallest allowed top.
     */
    private val statusBarHeight = DensityUtils.getStatusBarHeight(BaseApplication.getApplication())
    /**
     * True only while a gesture started on the button; onTouchEvent forwards events to the helper
     * only then.
     */
    private var dragging = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.text_edit_pop_back_float, this)

        val dragBackBut = findViewById<TextView>(R.id.dragBackButton)

        // 设置初始位置
        (dragBackBut.layoutParams as ViewGroup.MarginLayoutParams).topMargin = DragBackButtonManager.topMargin
        dragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
            // Top of the button when the current capture began; used to tell a tap from a drag.
            private var lastTop = statusBarHeight

            private var hasDragged = false

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                val finalTop: Int
                finalTop = when {
                    // Example: status bar 60, layout 1000 tall, button 100 tall; top 30 becomes 60
                    // and top 950 becomes 900.
                    top < statusBarHeight -> statusBarHeight
                    top + child.height > height -> height - child.height
                    else -> top
                }

                // Only a move of more than 10 px downward from the start sets hasDragged; upward
                // moves are judged by the release check alone.
                if (finalTop - lastTop > 10) {
                    hasDragged = true
                }

                // Stored on every move so the next layout created starts at the same position.
                DragBackButtonManager.topMargin = finalTop
                return finalTop
            }

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                super.onViewReleased(releasedChild, xvel, yvel)
                // Example: captured at top 200 and released at 205 → click; a move to 215 has
                // already set hasDragged, so no click.
                if (!hasDragged && abs(releasedChild.top - lastTop) < 10) {
                    releasedChild.performClick()
                }
            }

            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                // Any child may be captured; tap tracking restarts for each new gesture.
                lastTop = child.top
                hasDragged = false
                return true
            }
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Ends the gesture and stops intercepting so the next one starts fresh.
                dragHelper.cancel()
                dragging = false
                return false
            }
        }

        // Intercepts only when the topmost child under the touch is the button, and asks ancestors
        // not to take the gesture.
        return if (dragHelper.findTopChildUnder(ev.x.toInt(), ev.y.toInt()) == findViewById<TextView>(R.id.dragBackButton)) {
            requestDisallowInterceptTouchEvent(true)
            dragging = true
            true
        } else {
            dragging = false
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        if (dragging) {
            dragHelper.processTouchEvent(event)
            // Returning true while dragging keeps the rest of the gesture arriving here.
            return true
        }
        return false
    }
}
