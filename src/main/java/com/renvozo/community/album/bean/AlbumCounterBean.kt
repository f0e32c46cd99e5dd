/*
 * Carries an album's picture and video counts, read from JSON by Gson and parcelled as two ints
 * with the picture count first.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AlbumCounterBean(
    @SerializedName("album_picture_count") var albumPictureCount: Int = 0,
    @SerializedName("album_video_count") var albumVideoCount: Int = 0
) : Parcelable {
    /**
     * Reads the two ints in the order writeToParcel writes them, so swapping either side swaps the
     * counts.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(albumPictureCount)
        writeInt(albumVideoCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlbumCounterBean> = object : Parcelable.Creator<AlbumCounterBean> {
            override fun createFromParcel(source: Parcel): AlbumCounterBean = AlbumCounterBean(source)
            override fun newArray(size: Int): Array<AlbumCounterBean?> = arrayOfNulls(size)
        }
    }
}
