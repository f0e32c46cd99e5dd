/*
 * Shows a row of dots, one per page, with only the current page's dot selected. setCurrentPage is
 * the entry point. It hides the row when there is a single page. Otherwise it grows or shrinks the
 * dots to match the page count and then marks the selected dot. Removed dots go into a pool of up
 * to 24 views, and pooled dots are taken back before new ones are built.
 */
package com.renvozo.mtcommunity.widget.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.util.Pools

import com.renvozo.mtcommunity.R

import display.DensityUtils

class EmojiPagerIndicator : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        orientation = HORIZONTAL
    }

    /**
     * Each dot is 5dp square with a 3dp margin on both sides, so neighbouring dots sit 6dp apart.
     */
    private val DOT_SIZE = DensityUtils.dpToPx(5f)
    private val DOT_SPACING = DensityUtils.dpToPx(3f)
    private val viewPool = Pools.SynchronizedPool<View>(MAX_DOTS_COUNT)

    companion object {
        private const val MAX_DOTS_COUNT = 24
    }

    private fun setDotCount(dotCount: Int) {
        var nowDotCount = childCount
        if (dotCount > nowDotCount) {
            while (nowDotCount < dotCount) {
                // A pooled view still carries the layout params it was first added with, so
                // addView(dot) keeps its size and margins.
                val dot = viewPool.acquire()
                if (dot == null) {
                    View(context).also {
                        val lp: LayoutParams = LayoutParams(DOT_SIZE, DOT_SIZE).apply {
                            rightMargin = DOT_SPACING
                            leftMargin = DOT_SPACING
                            width = DOT_SIZE
                            height = DOT_SIZE
                        }
                        if (nowDotCount == 0) {
                            it.isSelected = true
                        }
                        it.setBackgroundResource(R.drawable.community_bg_emoji_indicator)
                        addView(it, lp)
                    }
                } else {
                    this.addView(dot)
                }
                nowDotCount++
            }
        } else {
            // Remove the surplus dots and return them to the pool for reuse
            (dotCount until nowDotCount).forEach {
                // Always index dotCount, because each removal shifts later children down; with 5
                // dots and dotCount 3, the child at index 3 is removed twice.
                val view = getChildAt(dotCount)
                removeView(view)
                viewPool.release(view)
            }
        }
    }

    fun setCurrentPage(pageCount: Int, currentPage: Int) {
        if (pageCount == 1) {
            visibility = View.INVISIBLE
            return
        }
        if (pageCount != childCount) {
            setDotCount(pageCount)
        }
        visibility = View.VISIBLE
        (0 until childCount).forEach {
            getChildAt(it).isSelected = (currentPage == it)
        }

    }

}
