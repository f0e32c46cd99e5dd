package com.renvozo.community.album.ui.detail.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that refuses requests to scroll its parents to bring it on screen.
 */
class NoFocusImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Returning false means no ancestor scrolls to reveal this view, so a parent list does not
     * jump when it gains focus.
     */
    override fun requestRectangleOnScreen(rectangle: Rect): Boolean {
        return false
    }

    override fun requestRectangleOnScreen(rectangle: Rect, immediate: Boolean): Boolean {
        return false
    }
}
