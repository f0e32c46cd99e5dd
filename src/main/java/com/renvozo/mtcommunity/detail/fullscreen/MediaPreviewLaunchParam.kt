/*
 * Carries everything a fullscreen media preview needs to open: the media list, the starting
 * position, the owner, the source rectangles for the enter transition and the feature flags. It
 * can also travel through a Parcel. Callers fill a Builder, build() hands it to the private
 * constructor, and that constructor copies each Builder getter into a field. On the receiving
 * side, CREATOR and the Parcel constructor rebuild the object. setSourceView also stores a view in
 * FullscreenTransition as a side effect, so it measures the view where it is at call time.
 * listener and isPlaying live only in memory and are lost across a Parcel.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.ViewGroup
import android.widget.ImageView
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.detail.OnPositionSelectedListener

class MediaPreviewLaunchParam : Parcelable {
    companion object {
        /**
         * Values for mediaType; isVideoParam treats 2 and 4 as video and 1 and 3 as images.
         */
        const val TYPE_FEED_IMAGE = 1
        const val TYPE_FEED_VIDEO = 2
        const val TYPE_PREVIEW_IMAGE = 3
        const val TYPE_PREVIEW_VIDEO = 4

        @JvmField
        val CREATOR: Parcelable.Creator<MediaPreviewLaunchParam> = object : Parcelable.Creator<MediaPreviewLaunchParam> {
            override fun createFromParcel(source: Parcel): MediaPreviewLaunchParam {
                return MediaPreviewLaunchParam(source)
            }

            override fun newArray(size: Int): Array<MediaPreviewLaunchParam?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Always set from a Builder constructor argument, because every Builder constructor takes it.
     */
    var mediaType: Int
    var medias: List<FeedMedia>?
    var user: UserBean?
    var curShowMediaPos = 0
    var requestCode = 0
    var playExistAnim = false
    var isUniquePlayer = false
    /**
     * Not written to the Parcel, so a copy read back from one has listener null.
     */
    var listener: OnPositionSelectedListener? = null
    var feedBean: FeedBean?
    val ignoreTagClick: Boolean
    /**
     * Screen-global rectangles captured by setSourceView; both stay null when it was not called or
     * the view was not visible.
     */
    var fromRect: Rect?
    var fromViewRect: Rect?
    var commentID: String?
    var isPlaying: Boolean = false
    var downloadEnable = true
    var needScreenShot = true
    var needWaterMark = true
    var isNeedShowBeautyTeamTip = false

    private constructor(builder: Builder) {
        mediaType = builder.getMediaType()
        user = builder.getUser()
        medias = builder.getMedias()
        curShowMediaPos = builder.getCurShowMediaPos()
        requestCode = builder.getRequestCode()
        fromRect = builder.getFromRect()
        fromViewRect = builder.getFromViewRect()
        feedBean = builder.getFeedBean()
        commentID = builder.getCommentID()
        isPlaying = builder.isPlaying()
        listener = builder.getListener()
        downloadEnable = builder.getDownloadEnable()
        needScreenShot = builder.getNeedScreenShot()
        needWaterMark = builder.getNeedWaterMark()
        ignoreTagClick = builder.getIgnoreTagClick()
        isUniquePlayer = builder.isUniquePlayer()
        playExistAnim = builder.getPlayExistAnim()
        isNeedShowBeautyTeamTip = builder.isNeedShowBeautyTeamTip()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel data is positional, so this write order must match the read order in the Parcel
     * constructor exactly. Each boolean is written as one byte, 1 for true and 0 for false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mediaType)
        dest.writeParcelable(user, flags)
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null.
        dest.writeTypedList(medias)
        dest.writeInt(curShowMediaPos)
        dest.writeInt(requestCode)
        dest.writeParcelable(fromRect, flags)
        dest.writeParcelable(fromViewRect, flags)
        dest.writeString(commentID)
        dest.writeParcelable(feedBean, flags)
        dest.writeByte((if (downloadEnable) 1 else 0).toByte())
        dest.writeByte((if (needScreenShot) 1 else 0).toByte())
        dest.writeByte((if (needWaterMark) 1 else 0).toByte())
        dest.writeByte((if (ignoreTagClick) 1 else 0).toByte())
        dest.writeByte((if (isUniquePlayer) 1 else 0).toByte())
        dest.writeByte((if (playExistAnim) 1 else 0).toByte())
        dest.writeByte((if (isNeedShowBeautyTeamTip) 1 else 0).toByte())
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; the fields it skips keep their
     * declared defaults.
     */
    protected constructor(`in`: Parcel) {
        mediaType = `in`.readInt()
        user = `in`.readParcelable(UserBean::class.java.classLoader)
        medias = `in`.createTypedArrayList(FeedMedia.CREATOR)
        curShowMediaPos = `in`.readInt()
        requestCode = `in`.readInt()
        fromRect = `in`.readParcelable(Rect::class.java.classLoader)
        fromViewRect = `in`.readParcelable(Rect::class.java.classLoader)
        commentID = `in`.readString()
        feedBean = `in`.readParcelable(FeedBean::class.java.classLoader)
        // Any byte other than 1 reads as false.
        downloadEnable = `in`.readByte().toInt() == 1
        needScreenShot = `in`.readByte().toInt() == 1
        needWaterMark = `in`.readByte().toInt() == 1
        ignoreTagClick = `in`.readByte().toInt() == 1
        isUniquePlayer = `in`.readByte().toInt() == 1
        playExistAnim = `in`.readByte().toInt() == 1
        isNeedShowBeautyTeamTip = `in`.readByte().toInt() == 1
    }

    /**
     * Defaults: downloadEnable, needScreenShot and needWaterMark start true, and all other flags
     * start false. Every constructor sets mediaType and at least a media list.
     */
    class Builder {
        private var mediaType = 0
        private var medias: List<FeedMedia>? = null
        private var user: UserBean? = null
        private var curShowMediaPos = 0
        private var requestCode = 0
        private var downloadEnable = true
        private var fromRect: Rect? = null
        private var fromViewRect: Rect? = null
        private var commentID: String? = null
        private var feedBean: FeedBean? = null
        private var isPlaying = false
        private var listener: OnPositionSelectedListener? = null
        private var ignoreTagClick = false
        private var needScreenShot = true
        private var needWaterMark = true
        private var isUniquePlayer = false
        private var playExistAnim = false
        private var isNeedShowBeautyTeamTip = false

        /**
         * Copies medias, user and curShowMediaPos from the feed at this moment; later setters can
         * override user and position.
         */
        constructor(mediaType: Int, feedBean: FeedBean) {
            this.mediaType = mediaType
            medias = feedBean.medias
            user = feedBean.user
            curShowMediaPos = feedBean.curShowMediaPos
            this.feedBean = feedBean
        }

        constructor(mediaType: Int, medias: List<FeedMedia>) {
            this.mediaType = mediaType
            this.medias = medias
        }

        /**
         * Wraps the Uri's string form in a single FeedMedia list; user and feedBean stay null
         * unless set.
         */
        constructor(mediaType: Int, mediaUri: Uri) {
            this.mediaType = mediaType
            val media = FeedMedia()
            media.url = mediaUri.toString()
            val medias: MutableList<FeedMedia> = ArrayList()
            medias.add(media)
            this.medias = medias
        }

        /**
         * Same single-item wrapping as the Uri form; a null url is stored as is.
         */
        constructor(mediaType: Int, url: String?) {
            this.mediaType = mediaType
            val media = FeedMedia()
            media.url = url
            val medias: MutableList<FeedMedia> = ArrayList()
            medias.add(media)
            this.medias = medias
        }

        fun getMediaType(): Int {
            return mediaType
        }

        fun getMedias(): List<FeedMedia>? {
            return medias
        }

        fun getCurShowMediaPos(): Int {
            return curShowMediaPos
        }

        fun getRequestCode(): Int {
            return requestCode
        }

        fun getDownloadEnable(): Boolean {
            return downloadEnable
        }

        fun getFromRect(): Rect? {
            return fromRect
        }

        fun getFromViewRect(): Rect? {
            return fromViewRect
        }

        fun setRequestCode(requestCode: Int): Builder {
            this.requestCode = requestCode
            return this
        }

        fun getCommentID(): String? {
            return commentID
        }

        fun setCommentID(commentID: String): Builder {
            this.commentID = commentID
            return this
        }

        fun setCurShowMediaPos(curShowMediaPos: Int): Builder {
            this.curShowMediaPos = curShowMediaPos
            return this
        }

        fun setDownloadEnable(downloadEnable: Boolean): Builder {
            this.downloadEnable = downloadEnable
            return this
        }

        /**
         * Records where the tapped image sits on screen so the preview can animate from it.
         * Example: a 300x400 view whose global top-left is (100, 200) gives fromViewRect (100,
         * 200, 400, 600), and fromRect is the image bounds shifted by the same offset. A null view
         * leaves everything unchanged.
         */
        fun setSourceView(view: ImageView?, stabilizeView: ViewGroup?): Builder {
            if (view != null) {
                val point = Point()
                // getGlobalVisibleRect fills point with the view's global offset and returns false
                // when no part is visible, in which case both rectangles keep their previous
                // values.
                if (view.getGlobalVisibleRect(Rect(), point)) {
                    fromRect = FullscreenTransition.getImageBounds(view)
                    fromRect?.offset(point.x, point.y)
                    // A zero-size view yields no fromViewRect, although fromRect is still set.
                    if (view.width > 0 && view.height > 0) {
                        fromViewRect = Rect(0, 0, view.width, view.height).apply {
                            offset(point.x, point.y)
                        }
                    }
                }
                // The cached view is set even when the visibility check failed, and stabilizeView
                // takes priority over the image view.
                if (stabilizeView != null) {
                    FullscreenTransition.setCachedView(stabilizeView)
                } else {
                    FullscreenTransition.setCachedView(view)
                }
            }
            return this
        }

        fun getFeedBean(): FeedBean? {
            return feedBean
        }

        fun setFeedBean(feedBean: FeedBean): Builder {
            this.feedBean = feedBean
            return this
        }

        fun setUser(user: UserBean?): Builder {
            this.user = user
            return this
        }

        fun getUser(): UserBean? {
            return user
        }

        fun isPlaying(): Boolean {
            return isPlaying
        }

        fun getIgnoreTagClick(): Boolean {
            return ignoreTagClick
        }

        fun setIgnoreTagClick(ignoreTagClick: Boolean): Builder {
            this.ignoreTagClick = ignoreTagClick
            return this
        }

        fun getListener(): OnPositionSelectedListener? {
            return listener
        }

        fun getNeedScreenShot(): Boolean {
            return needScreenShot
        }

        fun getNeedWaterMark(): Boolean {
            return needWaterMark
        }

        fun isUniquePlayer(): Boolean {
            return isUniquePlayer
        }

        fun getPlayExistAnim(): Boolean {
            return playExistAnim
        }

        /**
         * Unlike the other setters this returns Unit, so it cannot be chained.
         */
        fun setNeedWaterMark(needWaterMark: Boolean) {
            this.needWaterMark = needWaterMark
        }

        fun setListener(listener: OnPositionSelectedListener?): Builder {
            this.listener = listener
            return this
        }

        fun setPlaying(playing: Boolean): Builder {
            isPlaying = playing
            return this
        }

        fun setNeedScreenShot(needScreenShot: Boolean): Builder {
            this.needScreenShot = needScreenShot
            return this
        }

        fun setPlayExistAnim(playExistAnim: Boolean): Builder {
            this.playExistAnim = playExistAnim
            return this
        }

        fun setNeedShowBeautyTeamTip(needShowBeautyTeamTip: Boolean): Builder {
            isNeedShowBeautyTeamTip = needShowBeautyTeamTip
            return this
        }

        fun isNeedShowBeautyTeamTip(): Boolean {
            return isNeedShowBeautyTeamTip
        }

        /**
         * Each call creates a new object from the Builder's current values, so one Builder can
         * produce several params.
         */
        fun build(): MediaPreviewLaunchParam {
            return MediaPreviewLaunchParam(this)
        }
    }
}
