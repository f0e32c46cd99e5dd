/*
 * Text view whose click listener can be switched off without unsetting it. setOnClickListener
 * wraps any non-null listener, so each click goes through dispatchClick, which calls the real
 * listener only while interception is off.
 */
package com.renvozo.mtcommunity.widget.linkBuilder

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

open class ClickInterceptTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    private var wrappedClickListener: View.OnClickListener? = null
    private var interceptClick = false
    override fun setOnClickListener(listener: OnClickListener?) {
        // Wrap the listener so clicks can be suppressed while interception is on
        wrappedClickListener = if (listener == null) null else OnClickListener { view -> dispatchClick(listener, view) }
        super.setOnClickListener(wrappedClickListener)
    }

    private fun dispatchClick(listener: OnClickListener?, view: View) {
        if (!interceptClick) {
            // listener is never null here, since only non-null listeners are wrapped.
            listener!!.onClick(view)
        }
    }

    fun setInterceptClick(interceptClick: Boolean) {
        this.interceptClick = interceptClick
    }
}
