/*
 * Carries a tag's activity id, url and size between Android components as a Parcelable, with the
 * Gson name activity_id mapped onto activityId.
 */
package com.renvozo.mtcommunity.common.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * width and height fall back to -2 when the constructor omits them.
 */
data class TagFlag(@SerializedName("activity_id") val activityId: String? = null, val url: String? = null, val width: Int = -2, val height: Int = -2) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes the fields in the order activityId, url, width, height. createFromParcel reads them
     * back in that same order, so changing one order without the other breaks the round trip.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(activityId)
            writeString(url)
            writeInt(width)
            writeInt(height)
        }
    }

    class Creator : Parcelable.Creator<TagFlag> {
        override fun createFromParcel(parcel: Parcel): TagFlag {
            return with(parcel) { TagFlag(readString(), readString(), readInt(), readInt()) }
        }

        override fun newArray(size: Int): Array<out TagFlag?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TagFlag> = Creator()
    }
}
