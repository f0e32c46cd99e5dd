/*
 * A TextView that clears linkHit at the start of each touch and, while linkHit is true, reports
 * clicks and long clicks as handled without running its own click handling and keeps the view from
 * turning pressed.
 */
package com.renvozo.community.album.widget.link

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * 修复父容器ViewClickable，导致子View的ClickableSpan点击无效
 */
@SuppressLint("ClickableViewAccessibility")
class TextViewFixSpanTouchConsume(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var linkHit = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Cleared on every new gesture so a flag set during an earlier touch cannot block the
            // next one.
            linkHit = false
        }
        return super.onTouchEvent(event)
    }


    override fun performClick(): Boolean {
        return if (!linkHit) {
            super.performClick()
        } else true
    }

    override fun performLongClick(): Boolean {
        return if (!linkHit) {
            super.performLongClick()
        } else true
    }

    override fun setPressed(pressed: Boolean) {
        if (!linkHit || !pressed) {
            super.setPressed(pressed)
        }
    }

}
