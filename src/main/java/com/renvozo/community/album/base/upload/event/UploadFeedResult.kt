/*
 * Outcome of a feed upload. Each public constructor sets either a result object or an error
 * message and leaves the other null, so hasFeedBean tells success from failure.
 */
package com.renvozo.community.album.base.upload.event

import com.renvozo.community.album.base.upload.bean.AbsUploadFeed

class UploadFeedResult private constructor(
    val uploadFeed: AbsUploadFeed,
    val feedBean: Any?,
    val errorMsg: String?
) {

    constructor(uploadFeed: AbsUploadFeed, feedBean: Any) : this(uploadFeed, feedBean, null)

    constructor(uploadFeed: AbsUploadFeed, errorMsg: String) : this(uploadFeed, null, errorMsg)

    val isCommunity
        get() = uploadFeed.isCommunity


    fun hasFeedBean(): Boolean {
        return feedBean != null
    }

}
