/*
 * Makes the frame square at its width. It first takes the width and height the parent spec offers,
 * then measures itself and its children as a FrameLayout with both dimensions forced exactly to
 * that width.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 宽等于高的FrameLayout
 */
class SquareFrameLayout : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize with 0 gives the spec size for AT_MOST or EXACTLY and 0 for UNSPECIFIED;
        // e.g. 300 by 500 offered ends as 300 by 300.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec))

        val childWidthSize: Int = measuredWidth
        val childHeightSize: Int = measuredHeight
        var childHeightMeasureSpec = childWidthSize

        var childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY)
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightMeasureSpec, MeasureSpec.EXACTLY)
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec)
    }
}
