package com.renvozo.mtcommunity.homepager.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import feed.viewmodel.FeedViewModel

/**
 * Long press on a feed card of a home feed list: shows the card's "not interested" bar and reports
 * its exposure. The bar posts the feed to the host activity's [FeedViewModel] when tapped.
 */
class DislikeHandler(private val fragment: Fragment) {

    /**
     * Returns true when the long press was used: the holder is a feed card whose feed is not the
     * user's own, and the fragment is still attached.
     */
    fun dislike(position: Int, holder: RecyclerView.ViewHolder, pageLocation: String, positionLabel: String): Boolean {
        if (position < 0 || holder !is SquareFeedHolder) {
            return false
        }
        val feed = holder.feedBean ?: return false
        val user = feed.user ?: return false
        if (user.uid == AccountLoginHelper.getCurrentUid()) {
            return false
        }
        val activity = fragment.activity ?: return false
        holder.showDislikeView(ViewModelProviders.of(activity).get(FeedViewModel::class.java))
        FeedEventReporter.reportDislikeInfoExp(feed, pageLocation, positionLabel)
        return true
    }
}
