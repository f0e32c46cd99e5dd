/*
 * Contract the video detail screen implements. It lets helpers read the current feed, page name,
 * source id and view count, and push feed and favorite updates back to the screen.
 */
package com.renvozo.community.ui.detail.video

import android.view.View
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean

interface VideoDetailView {
    fun getFeed(): FeedBean?

    fun getCurrentFeed(): FeedBean?

    fun getViewCount(): Long

    fun getPageName(): String?

    fun getSourceId(): String?

    fun onClickShare(view: View)

    fun onClickBack(view: View)

    fun updateFeed(feed: FeedBean)

    fun onFavoriteChanged(favoritesBean: FavoritesBean?, feedBean: FeedBean)
}
