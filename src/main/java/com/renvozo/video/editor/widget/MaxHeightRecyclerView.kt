/*
 * Caps the measured height when maxHeight is positive by replacing the height spec with an AT_MOST
 * spec of that size before normal RecyclerView measurement; with maxHeight at 0 or below it
 * measures exactly like a plain RecyclerView.
 */
package com.renvozo.video.editor.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MaxHeightRecyclerView : RecyclerView {
    /**
     * The maximum height of this RecyclerView in pixels; 0 or less means no limit.
     */
    var maxHeight: Int = 0

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var heightSpec = heightSpec
        if (maxHeight > 0)
            // The parent's spec is discarded outright, so an EXACTLY 800 spec with maxHeight 300
            // becomes AT_MOST 300, and a parent offering only 200 still gets up to 300.
            heightSpec =
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, heightSpec)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
    }
}
