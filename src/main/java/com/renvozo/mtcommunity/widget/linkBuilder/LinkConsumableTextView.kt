/*
 * Text view that still runs normal touch handling but reports an event as handled only while a
 * link span is pressed, so other touches fall through to its parents. It also never reports
 * holding a focusable view.
 */
package com.renvozo.mtcommunity.widget.linkBuilder

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import linkmovement.LinkTouchMovementMethod

class LinkConsumableTextView : TextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        val method = movementMethod
        // Consume the event only while the link movement method holds a pressed span
        return method is LinkTouchMovementMethod && method.getPressedSpan() != null
    }

    override fun hasFocusable(): Boolean {
        return false
    }
}
