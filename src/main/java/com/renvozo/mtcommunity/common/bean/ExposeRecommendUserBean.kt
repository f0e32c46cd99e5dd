/*
 * Holds one recommended-user exposure and writes it as five backspace-separated fields for the
 * user exposure event, with "NULL" in place of any empty optional field; equality and hashing both
 * come from that string.
 */
package com.renvozo.mtcommunity.common.bean

import android.text.TextUtils

import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.pushagent.bean.BaseBean

/**
 * 推荐用户曝光
 */

class ExposeRecommendUserBean(

        /**
         * 推荐用户 id
         */
        var mUserId: String,

        /**
         * current  spm
         */
        var mCurSpm: String?,

        var mScm: String?,

        var mReplaceUserId: String?, var feed_id: String? = null
) : BaseBean(), IExposeBean {

    override fun equals(obj: Any?): Boolean {
        // Equal when the built strings match, so a null and an empty mCurSpm count as the same
        // because both become "NULL"; otherwise super.equals decides.
        return if (obj is ExposeRecommendUserBean && obj.toSpmString() == toSpmString()) {
            true
        } else super.equals(obj)

    }

    override fun hashCode(): Int {
        // Hash of the same string that equality compares, so equal records hash alike.
        return toSpmString().hashCode()
    }

    override fun toSpmString(): String {
        val spmStr = StringBuilder().apply {
            append(mUserId)
            append(SEPARATOR)
            append(if (TextUtils.isEmpty(mCurSpm)) "NULL" else mCurSpm)
            append(SEPARATOR)
            append(if (TextUtils.isEmpty(mScm)) "NULL" else mScm)
            append(SEPARATOR)
            append(if (TextUtils.isEmpty(mReplaceUserId)) "NULL" else mReplaceUserId)
            append(SEPARATOR)
            // feed_id goes last; null or empty is written as "NULL".
            append(if (!TextUtils.isEmpty(feed_id)) feed_id else "NULL")
        }.toString()
        return spmStr

    }

    override fun genEventId(): String? {
        return "user_exposure_new"
    }

    override fun genListKey(): String? {
        return "heads"
    }

    override fun genSizeKey(): String? {
        return "user_cnt"
    }

    companion object {
        const val SEPARATOR = '\b'
    }
}
