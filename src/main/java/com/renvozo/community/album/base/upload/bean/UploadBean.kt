/*
 * Describes one media item to upload. Gson serializes it under snake_case keys, and it travels
 * between components as a Parcelable. The companion object builds the JSON payload string that
 * describes an uploaded file.
 */
package com.renvozo.community.album.base.upload.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UploadBean(
    @SerializedName("is_community")
    var isCommunity: Boolean,
    @SerializedName("local_path")
    var localPath: String?,
    @SerializedName("upload_path")
    var uploadPath: String? = null,
    @SerializedName("upload_url_data")
    var uploadUrlData: String? = null,
    @SerializedName("width")
    var width: Int = 0,
    @SerializedName("height")
    var height: Int = 0,
    @SerializedName("duration")
    var duration: Double = 0.toDouble(),
    @SerializedName("is_original")
    var isOriginal: Boolean = false
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A boolean travels as an
     * int: 1 means true, and any other value means false.
     */
    constructor(source: Parcel) : this(
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readDouble(),
        1 == source.readInt()
    )

    /**
     * Identity rests only on isCommunity, localPath and isOriginal. Upload path, URL data, size
     * and duration are ignored, so the same local file still matches after its upload fields
     * change.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadBean) return false
        if (isCommunity != other.isCommunity) {
            return false
        }
        if (localPath != other.localPath) {
            return false
        }
        if (isOriginal != other.isOriginal) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Combines the same three fields as equals; a null localPath hashes as 0.
        return (isCommunity.hashCode() * 31 + (localPath?.hashCode() ?: 0)) * 31 + isOriginal.hashCode()
    }

    override fun describeContents() = 0

    /**
     * This order must match the Parcel constructor, because changing one side alone shifts every
     * field that follows.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isCommunity) 1 else 0)
        dest.writeString(localPath)
        dest.writeString(uploadPath)
        dest.writeString(uploadUrlData)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeDouble(duration)
        dest.writeInt(if (isOriginal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UploadBean> = object : Parcelable.Creator<UploadBean> {
            override fun createFromParcel(source: Parcel): UploadBean = UploadBean(source)
            override fun newArray(size: Int): Array<UploadBean?> = arrayOfNulls(size)
        }

        /**
         * Fills a JSON template. isVideo wins over isRawData and gives a fixed quicktime mime
         * type. Raw data wraps only the URL. Any other input is treated as a photo, with a mime
         * type taken from the URL's extension.
         */
        fun buildUploadData(
            originUrl: String,
            fileSize: Int,
            isVideo: Boolean,
            isRawData: Boolean
        ): String {
            return if (isVideo) {
                "{\"mimeType\":\"video\\/quicktime\", \"data\":\"$originUrl\",\"storage\":\"mtyun\",\"fsize\":\"$fileSize\",\"type\":\"video\"}"
            } else if (isRawData) {
                "{\"data\":\"$originUrl\"}"
            } else {
                // Takes everything after the last dot, so "a.jpg" gives "jpg" and "a.b.png" gives
                // "png". With no dot, lastIndexOf returns -1, so the whole string is used.
                val postfix = originUrl.substring(originUrl.lastIndexOf(".") + 1)
                // The extension jpg is renamed, so "a.jpg" yields image\/jpeg; other extensions
                // such as png are used as they are.
                val mimeType =
                    if (postfix == "jpg") {
                        "jpeg"
                    } else {
                        postfix
                    }
                "{\"mimeType\":\"image\\/${mimeType}\",\"data\":\"$originUrl\",\"storage\":\"mtyun\",\"fsize\":\"$fileSize\",\"type\":\"photo\"}"
            }
        }
    }

}
