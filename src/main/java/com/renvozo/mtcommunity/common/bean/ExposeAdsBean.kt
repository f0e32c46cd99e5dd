/*
 * Builds an ad exposure record from a HotBean and its list index, and turns it into a
 * backspace-separated string for the exposure report. The init block fills the id, SPM, media type
 * and exposure metrics only when the bean carries an ad with a non-empty id. Otherwise those
 * fields stay null and toSpmString returns null. Equality and hashing use feed_id alone, so two
 * records for the same ad count as duplicates. The event id, list key and size key are fixed
 * strings that name the report.
 */
package com.renvozo.mtcommunity.common.bean

import android.text.TextUtils

import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.common.AppConfigDialog
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import toast.ToastUtil

/**
 * 广告曝光
 */
class ExposeAdsBean(bean: HotBean?, i: Int) : BaseBean(), IExposeBean {
    /**
     * current  spm
     */
    var cur_spm: String? = null

    /**
     * 曝光 id
     */
    var feed_id: String? = null

    /**
     * 内容类型
     */
    var media_type: String? = null

    /**
     * 曝光相关
     */
    protected var mExposeInfo: ExposeInfo? = null

    /**
     * 1-based position taken from the constructor index; stays -1 when the bean has no usable ad.
     */
    private var number = -1
    private var relationship_type = 0
    /**
     * Slot within the pager, written one higher in toSpmString; 0 when there is no ad data.
     */
    private val positionInPager : Int

    override fun equals(o: Any?): Boolean {
        if (o == null || o !is ExposeAdsBean) {
            return false
        }
        val adsBean = o
        return TextUtils.equals(feed_id, adsBean.feed_id)
    }

    override fun hashCode(): Int {
        return feed_id?.hashCode() ?: 0
    }

    override fun toSpmString(): String? {
        // With no exposure info, or a zero visible or total height, no string is built and null
        // comes back; when config override is on, a toast also reports the zero-pixel case.
        if (mExposeInfo == null || mExposeInfo!!.mMaxVisibleHeight == 0 || mExposeInfo!!.mTotalHeight == 0) {
            if (AppConfigDialog.configOverrideEnabled) {
                ToastUtil.showShortToast("曝光会出现像素为0的情况")
            }
            return null
        }
        val builder = StringBuilder()
        builder.append(feed_id)
        builder.append(SEPARATOR)
        builder.append(media_type)
        builder.append(SEPARATOR)
        builder.append(cur_spm)
        builder.append(SEPARATOR)
        // The literal "NULL" fills a slot that has no value for ads.
        builder.append("NULL")
        if (mExposeInfo != null) {
            builder.append(SEPARATOR)
            // Exposure duration is end minus start, e.g. start 1000 and end 3500 give 2500.
            builder.append(mExposeInfo!!.mEndExposeTime - mExposeInfo!!.mStartExposeTime)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mMaxVisibleHeight)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mTotalHeight)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mExposeTimes)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mTraceID)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mRelativePos)
            builder.append(SEPARATOR)
            builder.append(mExposeInfo!!.mRefreshNum)
            builder.append(SEPARATOR)
            builder.append("NULL")
        }
        builder.append(SEPARATOR)
        builder.append("NULL")
        builder.append(SEPARATOR)
        // Integer division by 1000, e.g. 12345 becomes 12.
        builder.append(mExposeInfo!!.mStartExposeTime / 1000)
        builder.append(SEPARATOR)
        builder.append("NULL")
        builder.append(SEPARATOR)
        // Written 1-based, e.g. positionInPager 0 is sent as 1.
        builder.append(positionInPager + 1)
        return builder.toString()
    }

    override fun toString(): String {
        return "StatisticsFeedBaseBean{" +
                "feed_id='" + feed_id + '\'' +
                ", media_type='" + media_type + '\'' +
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
        /**
         * Fields are joined with the backspace control character.
         */
        val SEPARATOR = '\b'
    }

    init {
        if (bean == null || bean.adsBean == null || TextUtils.isEmpty(bean.adsBean.id)) {
            positionInPager = 0
        } else {
            val adsBean = bean.adsBean
            number = i + 1
            positionInPager = bean.positionInPager
            // SPM uses segment "0" and the 1-based number, e.g. index 2 gives "3".
            cur_spm = PageTracker.getInstance().getSpm("0", number.toString())
            mExposeInfo = ExposeInfo(bean.exposeInfo)
            feed_id = adsBean.id
            // item_type 8 gives media type "3"; any other value gives "2".
            if (bean.item_type == 8) {
                media_type = "3"
            } else {
                media_type = "2"
            }
        }
    }
}
