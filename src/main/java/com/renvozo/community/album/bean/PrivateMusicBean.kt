/*
 * Holds a music choice that Gson maps from snake_case keys and that can travel as a Parcelable.
 * The companion is named CREATOR, so Kotlin exposes it as the static CREATOR field Android looks
 * up.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PrivateMusicBean(
        @SerializedName("music_id") var musicId: Long = 0L,
        @SerializedName("music_op") var musicOp: String? = "",
        @SerializedName("music_source") var musicSource: Int = 0) : Parcelable {

    /**
     * Reads the three fields in writeToParcel order; musicOp may come back null despite its
     * empty-string default.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt())

    companion object CREATOR : Parcelable.Creator<PrivateMusicBean> {
        override fun createFromParcel(parcel: Parcel): PrivateMusicBean {
            return PrivateMusicBean(parcel)
        }

        override fun newArray(size: Int): Array<PrivateMusicBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(musicId)
        parcel.writeString(musicOp)
        parcel.writeInt(musicSource)
    }

    override fun describeContents(): Int {
        return 0
    }
}
