/*
 * Operations a video detail page can trigger on a feed: loading more items, toggling a favorite,
 * sharing with an activity and lifecycle owner, and reporting with optional text.
 */
package com.renvozo.community.ui.detail.video

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean

interface VideoDetailActions {

    fun loadMore()

    fun toggleFavorite(favorites: FavoritesBean?, feed: FeedBean)

    fun share(activity: Activity, lifecycleOwner: LifecycleOwner, feedBean: FeedBean)

    fun report(feedBean: FeedBean?, content: String?)

}
