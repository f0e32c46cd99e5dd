package com.renvozo.mtcommunity.widget.loadMore

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.PagerSnapHelper

/**
 * A load-more list that settles on one page at a time; its pages fill it along the scroll axis
 * (LoadMoreWrapperAdapter).
 */
class LoadMoreRecyclerViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadMoreRecyclerView(context, attrs, defStyleAttr) {

    init {
        PagerSnapHelper().attachToRecyclerView(this)
    }
}
