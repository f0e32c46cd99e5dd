/*
 * Holds an emoticon image's height, width, id, URL, format and file size and makes it Parcelable,
 * so it can be passed in a Parcel and rebuilt by the CREATOR companion through the protected
 * constructor.
 */
package com.renvozo.mtcommunity.emoji

import android.os.Parcel
import android.os.Parcelable

open class ImageEmoticonBean : Parcelable {
    var image_height: Int = 0
    var image_width: Int = 0
    var image_id: String? = null
    var image_url: String? = null
    var format: String? = null
    var file_size: Long = 0

    /**
     * Reads fields in the same order and types that writeToParcel writes them; reordering either
     * side shifts every later value.
     */
    protected constructor(`in`: Parcel) {
        this.image_height = `in`.readInt()
        this.image_width = `in`.readInt()
        this.image_id = `in`.readString()
        this.image_url = `in`.readString()
        this.format = `in`.readString()
        this.file_size = `in`.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeInt(this.image_height)
        dest.writeInt(this.image_width)
        dest.writeString(this.image_id)
        dest.writeString(this.image_url)
        dest.writeString(this.format)
        dest.writeLong(this.file_size)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageEmoticonBean> {

        override fun createFromParcel(`in`: Parcel): ImageEmoticonBean {
            return ImageEmoticonBean(`in`)
        }

        override fun newArray(size: Int): Array<ImageEmoticonBean?> {
            return arrayOfNulls(size)
        }
    }

}
