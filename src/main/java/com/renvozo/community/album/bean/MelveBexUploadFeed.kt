/*
 * Describes one pending album post: its media list, text, music choice and failure flag, as a
 * Parcelable subclass of AbsUploadFeed. Fields pass through writeToParcel and the Parcel
 * constructor in one fixed order, with booleans stored as 1 or 0 ints and the media list rebuilt
 * through UploadBean.CREATOR.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable
import com.renvozo.community.album.base.upload.bean.AbsUploadFeed
import com.renvozo.community.album.base.upload.bean.UploadBean

/**
 * Defaults apply only when built in Kotlin; a parcel round trip restores whatever was written, and
 * isFail is the only var, so it can change after construction.
 */
class MelveBexUploadFeed(override val albumId: Long,
                             override val isVideo: Boolean = false,
                             override val uploadMedias: MutableList<UploadBean>,
                             override var isFail: Boolean = false,
                             val text: String,
                             val musicSource: Int = 0,
                             val musicId: Long = 0L,
                             val musicOp: String?,
                             val feedFrom: Int = 1) : AbsUploadFeed() {

    constructor(source: Parcel) : this(
        source.readLong(),
        1 == source.readInt(),
        source.createTypedArrayList(UploadBean.CREATOR)!!,
        1 == source.readInt(),
        source.readString()!!,
        source.readInt(),
        source.readLong(),
        source.readString(),
            source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(albumId)
        writeInt((if (isVideo) 1 else 0))
        writeTypedList(uploadMedias)
        writeInt((if (isFail) 1 else 0))
        writeString(text)
        writeInt(musicSource)
        writeLong(musicId)
        writeString(musicOp)
        writeInt(feedFrom)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MelveBexUploadFeed> = object : Parcelable.Creator<MelveBexUploadFeed> {
            override fun createFromParcel(source: Parcel): MelveBexUploadFeed = MelveBexUploadFeed(source)
            override fun newArray(size: Int): Array<MelveBexUploadFeed?> = arrayOfNulls(size)
        }
    }
}
