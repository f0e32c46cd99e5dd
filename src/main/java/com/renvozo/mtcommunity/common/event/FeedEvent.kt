/*
 * Describes a change to a feed by eventType, with optional like, comment, favorite, bean and
 * follow data.
 */
package com.renvozo.mtcommunity.common.event

import androidx.annotation.Keep

import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean

@Keep
class FeedEvent {
    var eventType: Int = 0

    var feedId: String? = null
    var is_liked: Int = 0
    var like_count: Long = 0
    var comment_count: Long = 0

    var isAlreadyFavorites: Boolean = false // 普通状态

    var favoritesId: Long = 0

    var feedBean: FeedBean? = null

    var followBean: FollowEventBean? = null

    /**
     * Copies only the id, like flag and like count from the bean. feedBean itself, comment_count
     * and the favorite fields keep their defaults.
     */
    constructor(feedBean: FeedBean, eventType: Int) {
        feedId = feedBean.feed_id
        is_liked = feedBean.is_liked
        like_count = feedBean.like_count
        this.eventType = eventType
    }

    constructor(eventType: Int) {
        this.eventType = eventType
    }

    /**
     * These are the eventType codes 1 through 7.
     */
    companion object FeedEvent {
        const val TYPE_DELETED = 1
        const val TYPE_LIKE = 2
        const val TYPE_COMMENT_COUNT = 3
        const val TYPE_FOLLOW = 4
        const val TYPE_REFRESH_FEED = 5
        const val TYPE_COMMENT_CHANGE = 6
        const val TYPE_FEED_FAVORITES = 7
    }
}
