/*
 * A NestedScrollView whose interception can be switched off by a public flag. DOWN events and
 * downward finger movement are handled as special cases. Every event updates the last Y position
 * that the next MOVE is compared with.
 */
package com.renvozo.mtcommunity.homepager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * MotionEvent Y轴偏移量 > 0 不拦截事件
 */
class HomeBusinessScrollView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): NestedScrollView(context, attrs, defStyleAttr) {

    private var lastTouchY: Float = 0f
    var shouldInterceptTouchEvent = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The parent is always called first, so its drag tracking sees every event even when its
        // answer is discarded.
        val result = super.onInterceptTouchEvent(ev)
        var res = shouldInterceptTouchEvent
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                res = true
            }
            MotionEvent.ACTION_MOVE -> {
                // With lastTouchY = 100 and ev.y = 120, the finger moved down, so the child keeps
                // the gesture.
                if (ev.y > lastTouchY) {
                    res = false
                }
            }
        }
        lastTouchY = ev.y
        if (!res) return false
        return result
    }
}
