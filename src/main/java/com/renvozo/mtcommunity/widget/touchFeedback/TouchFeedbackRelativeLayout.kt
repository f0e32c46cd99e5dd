/*
 * A RelativeLayout that logs the action code of every touch event reaching it and hands each event
 * to an optional listener before normal dispatch. The listener is called before children see the
 * event, whether or not they later consume it.
 */
package com.renvozo.mtcommunity.widget.touchFeedback

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import ui.touch.TouchEventListener
import logging.Logger2

class TouchFeedbackRelativeLayout : RelativeLayout {

    /**
     * Stays null until setOnTouchFeedbackListener is called; until then dispatch only logs.
     */
    private var touchFeedbackListener: TouchEventListener? = null

    /**
     * Both constructors require attributes, so the view is built through layout inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        Logger2.log(TAG,"dispatchTouchEvent:${ev.action}")

        // The listener's result is ignored, so it cannot stop or alter dispatch to children.
        touchFeedbackListener?.onTouchEvent(this,ev)
        return super.dispatchTouchEvent(ev)
    }

    fun setOnTouchFeedbackListener(listener: TouchEventListener) {
        this.touchFeedbackListener = listener
    }

    fun getSelfView(): View? {
        return this
    }

    companion object {
        private val TAG: String = TouchFeedbackRelativeLayout::class.java.simpleName
    }
}
