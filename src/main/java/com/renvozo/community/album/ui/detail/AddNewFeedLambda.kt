/*
 * Callback run with a FragmentActivity that inserts a new feed into the detail fragment, and falls
 * back to a full reload with that feed if insertion throws IllegalStateException.
 */
package com.renvozo.community.album.ui.detail

import androidx.fragment.app.FragmentActivity
import com.renvozo.community.album.bean.AlbumFeedBean

internal class AddNewFeedLambda(
    private val fragment: MelveBexDetailFragment,
    private val feedBean: AlbumFeedBean
) : (FragmentActivity) -> Unit {
    override fun invoke(it: FragmentActivity) {
        try {
            fragment.insertNewFeed(feedBean)
        } catch (e: IllegalStateException) {
            fragment.reloadWithNewFeed(feedBean)
        }
    }
}
