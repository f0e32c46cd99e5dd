/*
 * Callback for feed item taps that also supplies a statistics tag for bound items.
 */
package com.renvozo.mtcommunity.search.fragment

import android.view.View
import com.renvozo.mtcommunity.common.bean.FeedBean

interface FeedItemClickListener {
    fun getStatisticsTag(): String
    fun onFeedItemClick(view: View, index: Int, feedBean: FeedBean)
}
