/*
 * Frame layout that sends every touch event straight to its first child, skipping its own dispatch
 * and any other children. With no children it falls back to normal dispatch.
 */
package com.renvozo.mtxx.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import display.DensityUtils

class ColorfulSeekBarWrapper(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return if (childCount > 0) {
            getChildAt(0).dispatchTouchEvent(event)
        } else {
            super.dispatchTouchEvent(event)
        }
    }

    companion object {
        val TEN_DP_PX = DensityUtils.dp2px(10.0f)
    }
}
