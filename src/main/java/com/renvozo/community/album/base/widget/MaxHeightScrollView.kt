/*
 * Limits a ScrollView to the maxHeight XML attribute, so its content scrolls once it exceeds that
 * height.
 */
package com.renvozo.community.album.base.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.renvozo.community.album.base.R

class MaxHeightScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val maxHeight: Int

    init {
        // The !! on attrs means code-only construction throws, and an absent maxHeight yields 0.
        val attributes = context.obtainStyledAttributes(attrs!!, R.styleable.MaxHeightScrollView)
        maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 0)
        attributes.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // This replaces whatever the parent asked for, so a maxHeight of 0 measures the view at
        // zero height.
        val maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, maxHeightMeasureSpec)
    }
}
