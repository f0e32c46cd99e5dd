/*
 * Holds one album, mapped from JSON keys through Gson @SerializedName and passed between Android
 * components as a Parcelable. A Parcel is read positionally, so the secondary constructor and
 * writeToParcel must list fields in the same order. CREATOR rebuilds instances from that stream,
 * and the Identifiable id is the album id.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.renvozo.mtcommunity.common.bean.UserBean
import response.Identifiable

data class AlbumBean(
    @SerializedName("album_id") var albumId: Long = 0,
    @SerializedName("album_name") var albumName: String? = "",
    @SerializedName("status") var status: Int = 0,
    @SerializedName("audit_status") var auditStatus: Int = 0,
    @SerializedName("cover_url") var coverUrl: String? = "",
    @SerializedName("background_url") var backgroundUrl: String? = "",
    @SerializedName("create_time") var createTime: Long = 0,
    @SerializedName("last_update_time") var lastUpdateTime: Long = 0,
    @SerializedName("unread_count") var unreadCount: Int = 0,
    @SerializedName("album_counter") var albumCounter: AlbumCounterBean? = AlbumCounterBean(),
    @SerializedName("members") var members: List<UserBean>? = null,
    @SerializedName("show_video_mark") var showVideoMark: Int = 0,

    @SerializedName("user") var user: UserBean = UserBean(),
    @SerializedName("cover_color") var coverColor: String? = "",

    @SerializedName("guidance_popup") var isTeamAlbum: Int = 0,

    var createFrom: Int = 0,

    var selectFrom: Int = 0,

    var isNewCreate: Boolean = false

) : Identifiable, Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field to one side without the
     * same position on the other shifts every later read. A null members list is written as -1 and
     * comes back as null. user is written from a non-null property, so the cast holds.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readParcelable(AlbumCounterBean::class.java.classLoader),
        parcel.createTypedArrayList(UserBean.CREATOR),
        parcel.readInt(),
        parcel.readParcelable<Parcelable>(UserBean::class.java.classLoader) as UserBean,
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte() ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(albumId)
        parcel.writeString(albumName)
        parcel.writeInt(status)
        parcel.writeInt(auditStatus)
        parcel.writeString(coverUrl)
        parcel.writeString(backgroundUrl)
        parcel.writeLong(createTime)
        parcel.writeLong(lastUpdateTime)
        parcel.writeInt(unreadCount)
        parcel.writeParcelable(albumCounter, flags)
        parcel.writeTypedList(members)
        parcel.writeInt(showVideoMark)
        parcel.writeParcelable(user, flags)
        parcel.writeString(coverColor)
        parcel.writeInt(isTeamAlbum)
        parcel.writeInt(createFrom)
        parcel.writeInt(selectFrom)
        // The Boolean is stored as one byte, 1 for true and 0 for false, which matches the != 0
        // check on read.
        parcel.writeByte(if (isNewCreate) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override val id: Long get() = albumId

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcel looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<AlbumBean> {
        override fun createFromParcel(parcel: Parcel): AlbumBean {
            return AlbumBean(parcel)
        }

        override fun newArray(size: Int): Array<AlbumBean?> {
            return arrayOfNulls(size)
        }
    }

}
