/*
 * A RelativeLayout that dims itself and each current child to 0.7 alpha on touch-down and restores
 * full opacity on up or cancel, leaving click handling to the superclass.
 */
package com.renvozo.library.uxkit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

/**
 * 按下时自身及子View变为半透明的RelativeLayout
 */
class ClickRelativeLayout : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)



    /**
     * Sets alpha on each direct child and on the layout itself; deeper descendants are dimmed only
     * through their parent's alpha.
     */
    private fun setViewAlpha(alpha: Float) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            view?.run {
                this.alpha = alpha
            }
        }
        this.alpha = alpha
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.run {
            if (action == MotionEvent.ACTION_DOWN) {
                setViewAlpha(0.7f)
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setViewAlpha(1f)
            }
        }
        return super.onTouchEvent(event)
    }
}
