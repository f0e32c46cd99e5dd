/*
 * Builds one exposure record for a feed item shown in a list and renders it as a separator-joined
 * string for the IExposeBean reporting flow. The constructor copies ids, the shown media's id,
 * type, scm, follow info and author uid from a FeedBean, and stamps the current spm and start
 * time. stayTime and the pixel fields are not set here and stay zero unless assigned from outside.
 * toSpmString joins fifteen fields in a fixed order, and the three gen methods return constant
 * event, list and size keys.
 */
package com.renvozo.mtcommunity.common.bean

import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

/**
 * 列表曝光时上报的详情
 */
class FeedStreamNewBean : BaseBean, IExposeBean {
    var feed_id: String? = null
    private var mediaId: Long = 0
    var feedType: Int = 0
    var feed_cnt: String? = null
    var scm: String? = null
    var curSpm: String? = null
    var stayTime: Long = 0
    /**
     * Wall-clock milliseconds taken at construction.
     */
    var startTime: Long = 0
    var pixel_total_shrink: Int = 0
    var pixel_total_spread: Int = 0
    var pixel_exp: Int = 0
    var attached = mutableListOf<Int>()
    var feed_view_cnt: Int = 0
    private var source: Int = 0
    var feedUserId : Long = 0
    private var mFollowInfo: Int = 0

    constructor(bean: FeedBean?) {
        // A null bean leaves every field at its default, so the string reports "null" ids and
        // zeros.
        if (bean != null) {
            feed_id = bean.feed_id
            // Needs curShowMediaPos to be a valid index into medias, or construction throws.
            mediaId = bean.medias[bean.curShowMediaPos].media_id
            feedType = FeedEventReporter.getFeedType(bean)
            feed_cnt = FeedEventReporter.getFeedMediaValue(bean)
            scm = bean.scm
            startTime = System.currentTimeMillis()
            curSpm = PageTracker.getInstance().getCurrentSpm()
            // Only type 0 counts as one view; every other type keeps feed_view_cnt at 0.
            if (feedType == 0) {
                feed_view_cnt = 1
            }
            source = bean.source
            mFollowInfo = FeedEventReporter.getFollowInfo(bean)
            // A missing user gives uid 0.
            feedUserId = bean.user?.uid ?: 0
        }
    }

    /**
     * Field order is the wire format: fifteen values with fourteen separators, the sixth always
     * the literal "0". Null strings are appended as "null".
     */
    override fun toSpmString(): String {
        return StringBuffer()
                .append(this.feed_id
                ).append(ExposeFeedBean.SEPARATOR).append(this.feedType
                ).append(ExposeFeedBean.SEPARATOR).append(this.stayTime
                ).append(ExposeFeedBean.SEPARATOR).append(this.curSpm
                ).append(ExposeFeedBean.SEPARATOR).append(this.scm
                ).append(ExposeFeedBean.SEPARATOR).append("0"
                ).append(ExposeFeedBean.SEPARATOR).append(this.pixel_total_shrink
                ).append(ExposeFeedBean.SEPARATOR).append(this.pixel_total_spread
                ).append(ExposeFeedBean.SEPARATOR).append(this.pixel_exp
                ).append(ExposeFeedBean.SEPARATOR).append(this.feed_cnt
                ).append(ExposeFeedBean.SEPARATOR).append(this.feed_view_cnt
                ).append(ExposeFeedBean.SEPARATOR).append(this.mediaId
                ).append(ExposeFeedBean.SEPARATOR).append(this.source
                ).append(ExposeFeedBean.SEPARATOR).append(mFollowInfo
                ).append(ExposeFeedBean.SEPARATOR).append(this.feedUserId
                ).toString()
    }

    override fun genEventId(): String {
        return "feed_view_new"
    }

    override fun genListKey(): String {
        return "feeds"
    }

    override fun genSizeKey(): String {
        return "feeds_cnt"
    }
}
