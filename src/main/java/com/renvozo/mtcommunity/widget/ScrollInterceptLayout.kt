/*
 * Blocks touches to its children until AccountLoginHelper allows skipping login. On each down
 * event while skipping is not allowed, it starts the login flow and claims the gesture; otherwise
 * it intercepts as FrameLayout would.
 */
package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.renvozo.mtcommunity.accounts.AccountLoginHelper

class ScrollInterceptLayout : FrameLayout {
    companion object {
        private const val damping = 0.5f
    }

    private var pointerId = -1

    private var touchSlop: Int = 0

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true at the down event intercepts the gesture from its start, so no child
        // receives this gesture. The context must be an Activity for the cast to succeed.
        if (ev.action == MotionEvent.ACTION_DOWN && !AccountLoginHelper.isSkipAllowed()) {
            AccountLoginHelper.loginWithDefaultTag(
                context as Activity,
                3)
            return true
        }

        return super.onInterceptTouchEvent(ev)
    }
}
