/*
 * Holds one media item for the private-album preview and carries it across Parcel boundaries.
 * CREATOR rebuilds items through the Parcel constructor, which reads fields in the same order that
 * writeToParcel writes them. Only the constructor properties travel this way. originPath and
 * originalPicDownloadProgress are set after construction and are never written, so an unparcelled
 * copy comes back with an empty path and null progress.
 */
package com.renvozo.community.album.base.preview.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 私密相册的预览媒体项，包括下载时的进度数据等
 */
data class MelveBexPreviewMediaBean @JvmOverloads constructor(
    val mediaId: Long,
    val mediaUrl: String,
    val cover: String? = null,
    val type: Int,
    val width: Int,
    val height: Int,
    val original: Boolean = false,
    /**
     * 原图图集媒体组
     */
    val group : Int = 0,
    /**
     * 原图大小
     */
    val fileSize: Int = 0
) : Parcelable {

    /**
     * 原图下载保存的路径
     */
    var originPath: String = ""

    /**
     * 下载原始数据的进度
     */
    var originalPicDownloadProgress: Int? = null

    /**
     * Reads must match writeToParcel field for field and in the same order; a new property has to
     * be added at the same position in both places.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(mediaId)
        parcel.writeString(mediaUrl)
        parcel.writeString(cover)
        parcel.writeInt(type)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // The Boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        parcel.writeByte(if (original) 1 else 0)
        parcel.writeInt(group)
        parcel.writeInt(fileSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MelveBexPreviewMediaBean> {
        override fun createFromParcel(parcel: Parcel): MelveBexPreviewMediaBean {
            return MelveBexPreviewMediaBean(parcel)
        }

        override fun newArray(size: Int): Array<MelveBexPreviewMediaBean?> {
            return arrayOfNulls(size)
        }
    }
}
