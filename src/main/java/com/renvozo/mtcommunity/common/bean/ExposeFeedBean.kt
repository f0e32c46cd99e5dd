/*
 * Builds a feed exposure record from a FeedBean and turns it into a backspace-separated string for
 * the thumbnail exposure event. The init block derives a source code from the feed type and a
 * media type from the attached media. It also reads follow info and the request time and copies
 * the exposure metrics. A null bean or empty feed_id leaves these unset, so toSpmString returns
 * null. Equality and hash combine scm, feed_id and from, so the same feed seen from different
 * sources or with different scm values counts as separate records. The string may end with an SPM
 * index, read from FeedEventReporter's shared state at the moment of building.
 */
package com.renvozo.mtcommunity.common.bean

import android.text.TextUtils

import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.common.AppConfigDialog
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import toast.ToastUtil

/**
 * 曝光
 */
class ExposeFeedBean(
    bean: FeedBean?,
    index: Int,
    private val positionInPage: Int,
    private val interest: Boolean = false
) : BaseBean(), IExposeBean {

    /**
     * 曝光来源
     */
    private var from: String? = null

    /**
     * 曝光 id
     */
    private var feed_id: String? = null

    /**
     * 内容类型
     */
    private var media_type: String? = null

    /**
     * Copied from the bean and used only in toString; 0 when the bean is empty.
     */
    private val code: Int

    /**
     * current  spm
     */
    private var cur_spm: String? = null
    private var scm: String? = null
    private var number = -1

    /**
     * 曝光相关
     */
    protected var mExposeInfo: ExposeInfo? = null
    /**
     * Request time copied from the bean and written unchanged after the position.
     */
    private var requestTime: Long = 0

    /*feed关注标示*/
    private val mFollowInfo: Int

    override fun equals(o: Any?): Boolean {
        if (o == null || o !is ExposeFeedBean) {
            return false
        }
        val feedBean = o
        // TextUtils.equals treats two nulls as equal, so two empty records compare equal.
        return (TextUtils.equals(scm, feedBean.scm)
                && TextUtils.equals(feed_id, feedBean.feed_id)
                && TextUtils.equals(from, feedBean.from))
    }

    override fun hashCode(): Int {
        // Null fields join as the text "null", e.g. feed_id "a", from null and scm "s" hash
        // "anulls"; equal fields always give the same joined text, which keeps this consistent
        // with equals.
        return (feed_id + from + scm).hashCode()
    }

    override fun toSpmString(): String? {
        // Same rule as for ads: a missing exposure info or a zero height yields null, with a toast
        // only under config override.
        if (mExposeInfo == null || mExposeInfo!!.mMaxVisibleHeight == 0 || mExposeInfo!!.mTotalHeight == 0) {
            if (AppConfigDialog.configOverrideEnabled) {
                ToastUtil.showShortToast("曝光会出现像素为0的情况")
            }
            return null
        }
        val builder = StringBuilder()
        builder.append(feed_id)
        // Type slot: "4" for interest feeds, "1" when media_type is "2", and "0" for anything
        // else, including a null media_type.
        if (interest) {
            builder.append(SEPARATOR).append("4")
        } else if (media_type == "2") {
            builder.append(SEPARATOR).append("1")
        } else {
            builder.append(SEPARATOR).append("0")
        }
        // A null cur_spm is left out entirely rather than written as NULL.
        if (cur_spm != null) {
            builder.append(SEPARATOR).append(cur_spm)
        }
        builder.append(SEPARATOR).append(scm)
        if (mExposeInfo != null) {
            builder.append(SEPARATOR)
                .append(mExposeInfo!!.mEndExposeTime - mExposeInfo!!.mStartExposeTime)
            builder.append(SEPARATOR).append(mExposeInfo!!.mMaxVisibleHeight)
            builder.append(SEPARATOR).append(mExposeInfo!!.mTotalHeight)
            builder.append(SEPARATOR).append(mExposeInfo!!.mExposeTimes)
            builder.append(SEPARATOR).append(mExposeInfo!!.mTraceID)
            builder.append(SEPARATOR).append(mExposeInfo!!.mRelativePos)
            builder.append(SEPARATOR).append(mExposeInfo!!.mRefreshNum)
            builder.append(SEPARATOR).append("NULL")
        }
        // Follow flag computed by FeedEventReporter.getFollowInfo in the init block; 0 for an
        // empty bean.
        builder.append(SEPARATOR).append(mFollowInfo)
        builder.append(SEPARATOR).append(mExposeInfo!!.mStartExposeTime / 1000)
        builder.append(SEPARATOR).append("NULL")
        // Position written 1-based, e.g. 0 becomes 1.
        builder.append(SEPARATOR).append(positionInPage + 1)
        builder.append(SEPARATOR).append(requestTime)
        // The pending index wins, and the committed index is the fallback; e.g. pending -1 and
        // committed 3 append 3, and when both are negative no field is added.
        var spmIndex = FeedEventReporter.SpmIndexState.pendingIndex
        if (spmIndex < 0) spmIndex = FeedEventReporter.SpmIndexState.committedIndex
        if (spmIndex >= 0) builder.append(SEPARATOR).append(spmIndex)
        return builder.toString()
    }

    override fun toString(): String {
        return "StatisticsFeedBaseBean{" +
                "feed_id='" + feed_id + '\'' +
                ", from='" + from + '\'' +
                ", media_type='" + media_type + '\'' +
                ", code=" + code +
                ", scm=" + scm +
                '}'
    }

    override fun genEventId(): String? {
        return "thumbnail_exposure_new"
    }

    override fun genListKey(): String? {
        return "feeds"
    }

    override fun genSizeKey(): String? {
        return "feeds_cnt"
    }

    companion object {
        val SEPARATOR = '\b'
    }

    init {
        if (bean == null || TextUtils.isEmpty(bean.feed_id)) {
            code = 0
            mFollowInfo = 0
        } else {
            requestTime = bean.requestTime
            mFollowInfo = FeedEventReporter.getFollowInfo(bean)
            number = index + 1
            // A null segC falls back to segment "0"; the cycle is the 1-based index.
            cur_spm = PageTracker.getInstance().getSpm(bean.segC ?: "0", number.toString())
            mExposeInfo = ExposeInfo(bean.exposeInfo)
            feed_id = bean.feed_id
            code = bean.code
            scm = bean.scm
            // media.type 2 gives "2"; otherwise more than one entry in medias gives "3", else "1";
            // with no media, media_type stays null.
            if (bean.media != null) {
                if (bean.media!!.type == 2) {
                    media_type = "2"
                } else if (bean.medias.size > 1) {
                    media_type = "3"
                } else {
                    media_type = "1"
                }
            }
            // Feed type maps to a source code, e.g. 23 gives "5"; any unlisted type gives "0".
            when (bean.type) {
                1 -> from = "1"
                23 -> from = "5"
                30 -> from = "6"
                4 -> from = "7"
                32 -> from = "10"
                // For type 5 the code depends on who posted: "4" when the feed's uid matches the
                // logged-in uid, "3" otherwise.
                5 -> {
                    from = if (bean.uid == AccountLoginHelper.getCurrentUid()) {
                        "4"
                    } else {
                        "3"
                    }
                }
                24 -> from = "8"
                25 -> from = "9"
                22 -> from = "11"
                else -> from = "0"
            }
        }
    }
}
