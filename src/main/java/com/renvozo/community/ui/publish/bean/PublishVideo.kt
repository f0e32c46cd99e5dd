/*
 * Holds one video queued for publishing: its file and cover paths, cover time, size, duration,
 * tags, text and effect payloads, serialized by Gson under the given names. It also passes between
 * Android components as a Parcelable, whose constructor and writeToParcel must list the thirteen
 * fields in the same order.
 */
package com.renvozo.community.ui.publish.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.renvozo.mtcommunity.common.bean.TagInfo

/**
 * fileSize is the only parameter with a default, so a call that omits it must pass effectsType and
 * the later arguments by name.
 */
class PublishVideo(@SerializedName("uri")
                        var uri: String,
                        @SerializedName("cover_uri")
                        var coverUri: String?,
                        @SerializedName("cover_time_at")
                        var coverTimeAt: Long,
                        @SerializedName("width")
                        val width: Int,
                        @SerializedName("height")
                        val height: Int,
                        @SerializedName("duration")
                        val duration: Long,
                        @SerializedName("tags")
                        var tags: TagInfo?,
                        @SerializedName("text_in_video")
                        val textInVideo: String?,
                        @SerializedName("file_size")
                        val fileSize: Int = 0,
                        @SerializedName("effects_type")
                        val effectsType: Int,
                        @SerializedName("effects")
                        var effects: String?,
                        @SerializedName("effects2")
                        var effects2: String?,
                        @SerializedName("is_real_shot")
                        var isRealShot: Boolean) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PublishVideo> = object : Parcelable.Creator<PublishVideo> {
            override fun createFromParcel(source: Parcel): PublishVideo {
                return PublishVideo(source)
            }

            override fun newArray(size: Int): Array<PublishVideo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Values are read positionally in writeToParcel's order. If the two lists drifted apart,
     * coverTimeAt's long would be read as width, and every later field would be misread too.
     */
    constructor(source: Parcel) : this(
    source.readString()!!,
    source.readString(),
    source.readLong(),
    source.readInt(),
    source.readInt(),
    source.readLong(),
    source.readParcelable<TagInfo>(TagInfo::class.java.classLoader),
    source.readString(),
    source.readInt(),
    source.readInt(),
    source.readString(),
    source.readString(),
    1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(uri)
        writeString(coverUri)
        writeLong(coverTimeAt)
        writeInt(width)
        writeInt(height)
        writeLong(duration)
        // tags is written with flags 0. A null tags writes a null marker, which readParcelable
        // turns back into null.
        writeParcelable(tags, 0)
        writeString(textInVideo)
        writeInt(fileSize)
        writeInt(effectsType)
        writeString(effects)
        writeString(effects2)
        // isRealShot goes last as 1 or 0 and is decoded with 1 == readInt().
        writeInt((if (isRealShot) 1 else 0))
    }
}
