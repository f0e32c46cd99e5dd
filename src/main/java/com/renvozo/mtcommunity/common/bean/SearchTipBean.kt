/*
 * Search suggestion entry with text, type, user id, avatar and fan and feed counts. It is made
 * Parcelable by hand so it can pass through Android Parcels. writeToParcel and CREATOR must stay
 * in step field by field.
 */
package com.renvozo.mtcommunity.common.bean

import android.os.Parcel
import android.os.Parcelable

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

/**
 * 搜索推荐列表Bean
 */
data class SearchTipBean(val text: String? = null,
                         val type: Int = 0,
                         val uid: Long = 0,
                         val avatar: String? = null,
                         val fan_count: Int = 0,
                         val feed_count: Int = 0) : BaseBean(), Parcelable {
    /**
     * 0 means no file descriptors are among the fields.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in constructor order; any added or reordered field must change createFromParcel the
     * same way, or values land in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(text)
            writeInt(type)
            writeLong(uid)
            writeString(avatar)
            writeInt(fan_count)
            writeInt(feed_count)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchTipBean> = object : Parcelable.Creator<SearchTipBean> {
            override fun createFromParcel(parcel: Parcel): SearchTipBean {
                // Reads back string, int, long, string, int, int, the exact order writeToParcel
                // wrote; a null string written comes back null.
                return SearchTipBean(parcel.readString(), parcel.readInt(), parcel.readLong(), parcel.readString(), parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<SearchTipBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
