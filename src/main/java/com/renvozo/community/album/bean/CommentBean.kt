/*
 * Represents one comment on a feed, mapped from JSON by Gson and passed through Parcels.
 * AlbumFeedBean restores its comments list through this class's CREATOR. The Parcel constructor
 * must read the fields in the same order writeToParcel writes them.
 */
package com.renvozo.community.album.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import com.renvozo.mtcommunity.common.bean.UserBean
import response.Identifiable

data class CommentBean(@SerializedName("comment_id")
                       val commentId: Long,
                       @SerializedName("create_time")
                       val createTime: Int,
                       @SerializedName("feed_id")
                       val feedId: Long,
                       @SerializedName("medias")
                       val medias: List<Any>,
                       @SerializedName("reply_comment_id")
                       var replyCommentId: Long,
                       @SerializedName("reply_user")
                       var replyUser: UserBean?,
                       @SerializedName("text")
                       val text: String,
                       @SerializedName("user")
                       val user: UserBean) : Identifiable, Parcelable {
    /**
     * replyUser is the only field read without an assertion, so a comment with no reply target
     * keeps null. A null text or user throws on read.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readInt(),
            source.readLong(),
            ArrayList<Any>().apply { source.readList(this as MutableList<Any?>, Any::class.java.classLoader) },
            source.readLong(),
            source.readParcelable<UserBean>(UserBean::class.java.classLoader),
            source.readString()!!,
            source.readParcelable<UserBean>(UserBean::class.java.classLoader)!!
    ) {
    }

    /**
     * The Identifiable id is the comment id.
     */
    override val id: Long get() = commentId

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(commentId)
        // createTime is an Int here, unlike the Long in AlbumFeedBean, and is written and read as
        // an int.
        writeInt(createTime)
        writeLong(feedId)
        writeList(medias)
        writeLong(replyCommentId)
        writeParcelable(replyUser, 0)
        writeString(text)
        writeParcelable(user, 0)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField turns CREATOR into a public static field, which Android's Parcelable lookup
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CommentBean> = object : Parcelable.Creator<CommentBean> {
            override fun createFromParcel(source: Parcel): CommentBean = CommentBean(source)
            override fun newArray(size: Int): Array<CommentBean?> = arrayOfNulls(size)
        }
    }
}
