/*
 * Represents one album feed entry. Gson fills it from JSON using the keys in the SerializedName
 * annotations, and Android passes it between components as a Parcelable. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, and CREATOR calls that
 * constructor. Nested comments, media, user and music objects go through their own Parcelable
 * creators. The Identifiable id is the feed id.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import com.renvozo.mtcommunity.common.bean.UserBean
import response.Identifiable

/**
 * Only location, media, medias and musicBean lack defaults, so there is no no-argument
 * constructor. In that case Gson creates instances without running a constructor, which means the
 * Kotlin defaults do not apply to missing JSON keys. showYearDivider has no SerializedName, so
 * Gson matches it by its own field name.
 */
data class AlbumFeedBean(var showYearDivider: Boolean = false,
                         @SerializedName("album_id")
                         var albumId: Long = 0,
                         @SerializedName("code")
                         val code: Int = 0,
                         @SerializedName("comment_count")
                         var commentCount: Int = 0,
                         @SerializedName("comments")
                         var comments: MutableList<CommentBean> = mutableListOf(),
                         @SerializedName("create_time")
                         val createTime: Long = 0,
                         @SerializedName("favorites_count")
                         val favoritesCount: Int = 0,
                         @SerializedName("feed_id")
                         val feedId: Long = 0,
                         @SerializedName("forgather_counter")
                         val forgatherCounter: Int = 0,
                         @SerializedName("is_favorites")
                         val isFavorites: Int = 0,
                         @SerializedName("is_liked")
                         val isLiked: Int = 0,
                         @SerializedName("is_self_visible")
                         val isSelfVisible: Int = 0,
                         @SerializedName("item_type")
                         val itemType: Int = 0,
                         @SerializedName("lat")
                         val lat: Double = 0.0,
                         @SerializedName("like_count")
                         val likeCount: Int = 0,
                         @SerializedName("lng")
                         val lng: Double = 0.0,
                         @SerializedName("location")
                         val location: String?,
                         @SerializedName("media")
                         val media: MediaBean,
                         @SerializedName("medias")
                         val medias: MutableList<MediaBean>,
                         @SerializedName("text")
                         val text: String? = "",
                         @SerializedName("text_link_params")
                         val textLinkParams: List<Any> = ArrayList(),
                         @SerializedName("user")
                         val user: UserBean = UserBean(""),
                         @SerializedName("music")
                         val musicBean: PrivateMusicBean?) : Identifiable, Parcelable {
    // Each read must match the type and position of the matching write in writeToParcel. A swap
    // shifts every later field. The non-null assertions on comments, media, medias and user throw
    // NullPointerException if a null was written for any of them.
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            source.readLong(),
            source.readInt(),
            source.readInt(),
            source.createTypedArrayList(CommentBean.CREATOR)!!,
            source.readLong(),
            source.readInt(),
            source.readLong(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readDouble(),
            source.readInt(),
            source.readDouble(),
            source.readString(),
            source.readParcelable<MediaBean>(MediaBean::class.java.classLoader)!!,
            source.createTypedArrayList(MediaBean.CREATOR)!!,
            source.readString(),
            ArrayList<Any>().apply { source.readList(this as MutableList<Any?>, Any::class.java.classLoader) },
            source.readParcelable<UserBean>(UserBean::class.java.classLoader)!!,
            source.readParcelable<PrivateMusicBean>(PrivateMusicBean::class.java.classLoader)
    ) {
    }

    // The Identifiable id is the feed id, not albumId, so two entries of the same album still have
    // distinct ids.
    override val id: Long get() = feedId

    // Parcelable children are written with flags 0, and the lists are written with writeTypedList,
    // so each element is read back through its own CREATOR.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Parcel has no Boolean write here, so the flag is encoded as 1 or 0.
        writeInt(if (showYearDivider) 1 else 0)
        writeLong(albumId)
        writeInt(code)
        writeInt(commentCount)
        writeTypedList(comments)
        writeLong(createTime)
        writeInt(favoritesCount)
        writeLong(feedId)
        writeInt(forgatherCounter)
        writeInt(isFavorites)
        writeInt(isLiked)
        writeInt(isSelfVisible)
        writeInt(itemType)
        writeDouble(lat)
        writeInt(likeCount)
        writeDouble(lng)
        writeString(location)
        writeParcelable(media, 0)
        writeTypedList(medias)
        writeString(text)
        writeList(textLinkParams)
        writeParcelable(user, 0)
        writeParcelable(musicBean, 0)
    }

    override fun describeContents() = 0

    // The companion object is named CREATOR and implements Parcelable.Creator, so Kotlin exposes
    // it as the static CREATOR field that Android looks up by reflection.
    companion object CREATOR : Parcelable.Creator<AlbumFeedBean> {
        override fun createFromParcel(parcel: Parcel): AlbumFeedBean {
            return AlbumFeedBean(parcel)
        }

        /**
         * The array is filled with nulls, which the platform then populates.
         */
        override fun newArray(size: Int): Array<AlbumFeedBean?> {
            return arrayOfNulls(size)
        }

    }
}
