/*
 * Lays out children in one horizontal row in reverse child order, so the last child sits at the
 * left edge. Each child is centered vertically in the padded height. Only onLayout is replaced;
 * sizes come from LinearLayout's normal measurement, and the configured orientation is not
 * consulted here.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class RtlLinearLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun layoutChild(child: View, l: Int, t: Int, w: Int, h: Int) {
        child.layout(l, t, l + w, t + h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingTop = paddingTop
        val paddingLeft = paddingLeft

        // This is the content height inside the vertical padding, used as the box each child is
        // centered in.
        val height = b - t - paddingTop - paddingBottom

        val count = childCount
        val isBaselineAligned = isBaselineAligned

        var left = paddingLeft
        val lastIndex = count - 1
        // 子 View 倒序从左到右排列，并在垂直方向居中
        for (i in 0 until count) {
            // Reverse index mapping: with 3 children, i = 0 places child 2 first, and i = 2 places
            // child 0 last.
            val child = getChildAt(lastIndex - i)
            if (child == null) {
                left += 0
            } else if (child.visibility != View.GONE) {
                val width = child.measuredWidth
                val height1 = child.measuredHeight
                val params = child.layoutParams as LayoutParams

                if (isBaselineAligned && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    child.baseline
                }

                // Example: height 100, child 40, paddingTop 10, topMargin 4, bottomMargin 0 gives
                // 30 + 10 + 4 = 44.
                val childTop = (height - height1) / 2 + paddingTop + params.topMargin - params.bottomMargin

                // Horizontal margins are added on both sides of each child. GONE children take no
                // space at all.
                left += params.leftMargin
                layoutChild(child, left + 0, childTop, width, height1)
                left += width + params.rightMargin
            }
        }
    }
}
