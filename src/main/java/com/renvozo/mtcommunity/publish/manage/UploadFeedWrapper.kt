/*
 * Holds one list row: the feed with its mutable progress and result feedBean. Its id is the feed's
 * hash code, the same value removeItemById matches.
 */
package com.renvozo.mtcommunity.publish.manage

import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.mtcommunity.common.bean.FeedBean
import app.network2.Identifiable

data class UploadFeedWrapper(
    val uploadFeed: CommunityUploadFeed,
    var progress: Int,
    var feedBean: FeedBean?,
) : Identifiable {
    override val id: Long
        get() = uploadFeed.hashCode().toLong()
}
