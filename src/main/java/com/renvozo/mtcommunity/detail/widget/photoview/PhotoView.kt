/*
 * An image view that tells one registered listener whenever a non-null drawable is set, so callers
 * can react once new image content is in place; registering another listener replaces the previous
 * one.
 */
package com.renvozo.mtcommunity.detail.widget.photoview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class PhotoView : AppCompatImageView {

    var views: MutableMap<Int, View> = mutableMapOf()
    
    constructor(context: Context, set: AttributeSet?) : super(context, set)
    
    constructor(context: Context, attrSet: AttributeSet?, defStyle: Int) : super(context, attrSet, defStyle)

    private var listener: OnDrawableChangeListener? = null

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // The listener runs only after super has installed the drawable; setting null clears the
        // image without notifying it.
        drawable?.apply { listener?.onDrawableChanged() }
    }

    fun setOnDrawableChangeListener(listener: OnDrawableChangeListener) {
        this.listener = listener
    }

    interface OnDrawableChangeListener {
        fun onDrawableChanged()
    }

}
