/*
 * Holds one topic exposure, written as topic name, SPM and an optional topic id for the topic
 * exposure event; the secondary constructor builds the SPM from a segment and a list index.
 */
package com.renvozo.mtcommunity.common.bean

import android.text.TextUtils

import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

/**
 * 话题曝光
 */

class ExposeTopicBean(
    var mTopicName: String?,
    var mCurSpm: String,
    var topicId: String? = null
) : BaseBean(), IExposeBean {
    private var number = -1

    override fun equals(obj: Any?): Boolean {
        // Equal when the built strings match; otherwise super.equals decides.
        return if (obj is ExposeTopicBean && obj.toSpmString() == toSpmString()) {
            true
        } else super.equals(obj)

    }

    override fun hashCode(): Int {
        return toSpmString().hashCode()
    }

    override fun toSpmString(): String {
        val spmStr = StringBuilder().apply {
            // Appended as is, so a null name is written as the text "null".
            append(mTopicName)
            append(SEPARATOR)
            append(mCurSpm)
            // The id slot is added only when non-empty, so the string has two or three fields.
            if (!TextUtils.isEmpty(topicId)) {
                append(SEPARATOR)
                append(topicId)
            }
        }.toString()

        return spmStr
    }

    override fun genEventId(): String? {
        return "topic_exposure_new"
    }

    override fun genListKey(): String? {
        return "topics"
    }

    override fun genSizeKey(): String? {
        return "topics_cnt"
    }

    companion object {
        const val SEPARATOR = '\b'
    }

    /**
     * Delegates with an empty SPM, then replaces it with a PageTracker SPM from segC and the
     * 1-based index, e.g. i 0 gives cycle "1".
     */
    constructor(topicName: String?, topicId: String, segC: String, i: Int) : this(topicName, "", topicId) {
        mTopicName = topicName
        this.topicId = topicId
        number = i + 1
        val pageTracker = PageTracker.getInstance()
        val cycle = number.toString()

        mCurSpm = pageTracker.getSpm(segC, cycle)
    }
}
