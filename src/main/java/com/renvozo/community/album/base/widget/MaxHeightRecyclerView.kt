/*
 * Caps a RecyclerView's height at the maxHeight XML attribute by measuring it against an AT_MOST
 * spec of that size.
 */
package com.renvozo.community.album.base.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.base.R

class MaxHeightRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val maxHeight: Int

    init {
        // attrs!! throws when the view is built in code without attributes, and a missing
        // maxHeight reads as 0.
        val attributes = context.obtainStyledAttributes(attrs!!, R.styleable.MaxHeightRecyclerView)
        maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxHeightRecyclerView_maxHeight, 0)
        attributes.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The parent's heightSpec is discarded: with maxHeight 300px the list gets at most 300px,
        // even if the parent offers 800.
        val maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, maxHeightMeasureSpec)
    }
}
