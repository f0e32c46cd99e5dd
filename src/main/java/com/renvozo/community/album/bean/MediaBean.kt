/*
 * Holds one uploaded image or video record that Gson maps from snake_case JSON keys, and lets it
 * pass between Android components as a Parcelable. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so the two must change together, and CREATOR links them for
 * the framework. mediaId doubles as the Identifiable id, and getCoverUrl picks a cover image.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import response.Identifiable

data class MediaBean(
    /**
     * 上传媒体创建时间
     */
    @SerializedName("create_time") val createTime: Long,
    /**
     * 视频时长
     */
    @SerializedName("duration") val duration: Double,
    /**
     * 图片 exif 信息
     */
    @SerializedName("exif") val exif: String?,
    /**
     * 图片或视频文件大小
     */
    @SerializedName("file_size") val fileSize: Int,
    /**
     * 图片或视频采集分辨率 高度
     */
    @SerializedName("height") val height: Int,
    /**
     * 媒体的id
     */
    @SerializedName("media_id") val mediaId: Long,
    @SerializedName("share_url") val shareUrl: String?,
    /**
     * 视频封面
     */
    @SerializedName("thumb") val thumb: String?,
    /**
     * 媒体类型，为 1 时封面取 url，否则取 thumb
     */
    @SerializedName("type") val type: Int,
    /**
     * 图片或视频地址
     */
    @SerializedName("url") val url: String,
    /**
     * 图片或视频采集分辨率 宽度
     */
    @SerializedName("width") val width: Int,
    /**
     * 是否原图
     */
    @SerializedName("original") val original: Boolean) : Identifiable, Parcelable {

    /**
     * Type 1 returns url, so the media file is its own cover; any other type, such as 2, returns
     * thumb, which may be null.
     */
    fun getCoverUrl(): String? {
        return if (type == 1) {
            url
        } else {
            thumb
        }
    }

    override val id: Long
        get() = mediaId

    /**
     * Reads follow writeToParcel order exactly; url is never null here, so the !! holds for
     * parcels this class wrote, and original becomes true only when the stored int is 1.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readDouble(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readString()!!,
        source.readInt(),
        source.readInt() == 1)

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(createTime)
        writeDouble(duration)
        writeString(exif)
        writeInt(fileSize)
        writeInt(height)
        writeLong(mediaId)
        writeString(shareUrl)
        writeString(thumb)
        writeInt(type)
        writeString(url)
        writeInt(width)
        writeInt((if (original) 1 else 0))
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaBean> = object : Parcelable.Creator<MediaBean> {
            override fun createFromParcel(source: Parcel): MediaBean = MediaBean(source)
            override fun newArray(size: Int): Array<MediaBean?> = arrayOfNulls(size)
        }
    }
}
