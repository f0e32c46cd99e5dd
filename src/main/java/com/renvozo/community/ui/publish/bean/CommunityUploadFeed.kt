/*
 * Holds one community post waiting to be published and turns its images or video into the
 * UploadBean list that AbsUploadFeed works with. The init block fills uploadMedias on every
 * constructor call, the Parcel constructor included, so that list is never written to a parcel and
 * is rebuilt instead. newInstance copies the current PublishStore values into the primary
 * constructor, and writeToParcel and the Parcel constructor must handle the same fields in the
 * same order. Equality and hashing use only draftId.
 */
package com.renvozo.community.ui.publish.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.renvozo.community.album.base.upload.bean.AbsUploadFeed
import com.renvozo.community.album.base.upload.bean.UploadBean
import com.renvozo.community.bean.LocationBean
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.music.MusicItemEntity

/**
 * 发布的数据
 */
@Suppress("unused")
class CommunityUploadFeed(
    @SerializedName("is_video") override val isVideo: Boolean,
    @SerializedName("is_fail") override var isFail: Boolean = false,
    @SerializedName("image_list") val imageList: List<PublishImage>? = null,
    @SerializedName("video") val video: PublishVideo? = null,
    @SerializedName("music") val music: MusicItemEntity?,
    @SerializedName("text") val text: String?,
    @SerializedName("title") val title: String? = null,
    @SerializedName("location") val location: LocationBean? = null,
    @SerializedName("latitude") val latitude: String? = null,
    @SerializedName("longitude") val longitude: String? = null,
    @SerializedName("use_ar") val useAR: Boolean = false,
    @SerializedName("used_ars_id") val usedARsId: String? = null,
    @SerializedName("is_retried") var isRetried: Boolean = false,
    @SerializedName("source") val source: String? = null,
    @SerializedName("source_ext") val sourceExt: Int = 0,
    @SerializedName("create_time") val createTime: Long,
    @SerializedName("from_topic") var fromTopic: String? = null,
    @SerializedName("draft_id") var draftId: Long = 0,
    @SerializedName("from") var from: Int,
    @SerializedName("from_string") var fromString: String? = "其他",
    @SerializedName("is_from_drafts") var isFromDrafts: Boolean = false,
    @SerializedName("is_from_community_bubble") var isFromCommunityBubble: Boolean = false,
    @SerializedName("is_from_red_packet") val isFromRedPacket: Boolean = false,
    @SerializedName("activity_id") var activityId: String? = null,
    @SerializedName("beauty_team_info") var beautyTeamInfo: BeautyTeamPublishBean? = null,
    @SerializedName("is_need_back_to_topic") var isNeedBackToTopic: Boolean = false,
    @SerializedName("is_need_sync_back_to_h5") var isNeedSyncBackToH5: Boolean = false,
    @SerializedName("is_need_back_to_h5") var isNeedBackToH5: Boolean = false,
    @SerializedName("back_to_h5_url") var backToH5Url: String? = null,
    @SerializedName("back_activity") var backActivity: String? = null,
    @SerializedName("back_activity_show_title_bar") var backActivityShowTitleBar: Boolean = true,
    @SerializedName("topic_id") var topicId: Long = 0,
    var businessBrandId: String? = null
) : AbsUploadFeed() {

    // Declared above the init block so it is already an empty list when init adds to it, because
    // property initializers and init blocks run in source order.
    @SerializedName("upload_medias")
    override val uploadMedias: MutableList<UploadBean> = mutableListOf()

    // Always 0 for this feed type.
    override val albumId: Long
        get() = 0L

    // Needs video to be non-null when isVideo is true and imageList to be non-null otherwise;
    // either null throws a NullPointerException here. Order in uploadMedias is the video, then its
    // cover if present, or the images in list order.
    init {
        if (isVideo) {
            // Duration is divided by 1000.0, so a video.duration of 15300 becomes 15.3. The
            // localPath of the bean built from the uri must be non-null or the !! below throws.
            UploadBean(true, video!!.uri, width = video.width, height = video.height, duration = video.duration / 1000.0).also {
                // A localPath that begins with "http" gets uploadPath and uploadUrlData set right
                // here, using the video's fileSize and isVideo = true.
                if (it.localPath!!.startsWith("http")) {
                    it.uploadPath = it.localPath
                    it.uploadUrlData =
                        UploadBean.buildUploadData(it.localPath!!, video.fileSize, isVideo = true, isRawData = false)
                }
                uploadMedias.add(it)
            }

            // The cover is added only when coverUri is non-null and reuses the video's width and
            // height; its upload data is built with a file size of 0 and isRawData = true.
            video.coverUri?.also { cover ->
                UploadBean(true, cover, width = video.width, height = video.height).also {
                    if (it.localPath!!.startsWith("http")) {
                        it.uploadPath = it.localPath
                        it.uploadUrlData =
                            UploadBean.buildUploadData(it.localPath!!, 0, isVideo = false, isRawData = true)
                    }
                    uploadMedias.add(it)
                }
            }
        } else {
            // An empty imageList leaves uploadMedias empty.
            imageList!!.forEach {
                UploadBean(true, it.uri, width = it.width, height = it.height).also { bean ->
                    if (bean.localPath!!.startsWith("http")) {
                        // Only images whose localPath begins with "http" are marked isOriginal;
                        // local images keep the bean's default.
                        bean.isOriginal = true
                        bean.uploadPath = bean.localPath
                        bean.uploadUrlData = UploadBean.buildUploadData(bean.localPath!!, it.fileSize, isVideo = false, isRawData = false)
                    }
                    uploadMedias.add(bean)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            isVideo: Boolean,
            imageList: List<PublishImage>?,
            video: PublishVideo?,
            text: String?,
            title: String?,
            music: MusicItemEntity?,
            location: LocationBean?,
            latitude: String?,
            longitude: String?,
            isFromDrafts: Boolean
        ): CommunityUploadFeed {
            // Each value below is read from PublishStore at the moment of this call, so the result
            // reflects whatever the store holds then.
            val useAR = PublishStore.isPrivate
            val usedARsId = PublishStore.extraText
            val publishType = PublishStore.publishType
            // Maps publishType 10 to "12" and 15 to "22"; any other type leaves source null.
            val source = when (publishType) {
                10 -> "12"
                15 -> "22"
                else -> null
            }
            val sourceExt = PublishStore.sourceType
            // createTime is wall-clock time in milliseconds, taken when the feed is built.
            val createTime = System.currentTimeMillis()
            val fromTopic = PublishStore.originUrl
            // beauty team posts that show the help button are published with type 14
            val from = if (PublishStore.publishType != 15 &&
                PublishStore.beautyTeam?.type == 1 &&
                PublishStore.beautyTeam?.isNeedShowHelpButton == true
            ) {
                14
            } else {
                // Any other case keeps publishType. For example, publishType 15 stays 15 even with
                // a beauty team of type 1 that shows the help button, and a null beautyTeam fails
                // the type check because null == 1 is false.
                PublishStore.publishType
            }
            val fromString = PublishStore.title
            val isFromRedPacket = PublishStore.isDraft
            val isFromCommunityBubble = PublishStore.isLocked
            val activityId = PublishStore.pendingUrl
            val beautyTeamInfo = PublishStore.beautyTeam
            val isNeedBackToTopic = PublishStore.isSyncToCircle
            val isNeedSyncBackToH5 = PublishStore.isSelfOnly
            val isNeedBackToH5 = PublishStore.isMediaOnly
            val backToH5Url = PublishStore.returnUrl
            val backActivity = PublishStore.getBackActivity()
            val backActivityShowTitleBar = PublishStore.isEnabled
            val topicId = PublishStore.timestamp
            val businessBrandId = PublishStore.coverPath
            // The positional arguments follow the primary constructor's order: the first false is
            // isFail, the second false is isRetried, and draftId starts at 0L.
            return CommunityUploadFeed(
                isVideo,
                false,
                imageList,
                video,
                music,
                text,
                title,
                location,
                latitude,
                longitude,
                useAR,
                usedARsId,
                false,
                source,
                sourceExt,
                createTime,
                fromTopic,
                0L,
                from,
                fromString,
                isFromDrafts,
                isFromCommunityBubble,
                isFromRedPacket,
                activityId,
                beautyTeamInfo = beautyTeamInfo,
                isNeedBackToTopic = isNeedBackToTopic,
                isNeedSyncBackToH5 = isNeedSyncBackToH5,
                isNeedBackToH5 = isNeedBackToH5,
                backToH5Url = backToH5Url,
                backActivity = backActivity,
                backActivityShowTitleBar = backActivityShowTitleBar,
                topicId = topicId,
                businessBrandId = businessBrandId
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CommunityUploadFeed?> = object : Parcelable.Creator<CommunityUploadFeed?> {
            // Never returns null, even though the declared type allows it.
            override fun createFromParcel(source: Parcel): CommunityUploadFeed? {
                return CommunityUploadFeed(source)
            }

            override fun newArray(size: Int): Array<CommunityUploadFeed?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Any two feeds with the same draftId are equal whatever their content, so two new feeds that
    // still have the default draftId 0 match each other.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommunityUploadFeed) return false
        if (draftId != other.draftId) return false
        return true
    }

    // Based on draftId alone, which keeps it consistent with equals.
    override fun hashCode(): Int {
        return draftId.hashCode()
    }

    // True for exactly one image marked real shot, or for a video marked real shot. A list of two
    // images fails the first test and falls through to the video check, which is false when video
    // is null.
    val isRealShot: Boolean
        get() {
            var isRealShot = false
            if (imageList != null && imageList.size == 1 && imageList[0].isRealShot) {
                isRealShot = true
            } else if (video != null && video.isRealShot) {
                isRealShot = true
            }
            return isRealShot
        }

    override fun describeContents(): Int {
        return 0
    }

    // Booleans are written as 1 or 0 Ints. Adding, removing or reordering a write here without the
    // same change to the Parcel constructor misaligns every later read.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isVideo) 1 else 0)
        dest.writeInt(if (isFail) 1 else 0)
        dest.writeTypedList(imageList)
        dest.writeParcelable(video, 0)
        dest.writeSerializable(music)
        dest.writeString(text)
        dest.writeString(title)
        dest.writeParcelable(location, 0)
        dest.writeString(latitude)
        dest.writeString(longitude)
        dest.writeInt(if (useAR) 1 else 0)
        dest.writeString(usedARsId)
        dest.writeInt(if (isRetried) 1 else 0)
        dest.writeString(source)
        dest.writeInt(sourceExt)
        dest.writeLong(createTime)
        dest.writeString(fromTopic)
        dest.writeLong(draftId)
        dest.writeInt(from)
        dest.writeString(fromString)
        dest.writeInt(if (isFromDrafts) 1 else 0)
        dest.writeInt(if (isFromCommunityBubble) 1 else 0)
        dest.writeInt(if (isFromRedPacket) 1 else 0)
        dest.writeString(activityId)
        dest.writeSerializable(beautyTeamInfo)
        dest.writeInt(if (isNeedBackToTopic) 1 else 0)
        dest.writeInt(if (isNeedSyncBackToH5) 1 else 0)
        dest.writeInt(if (isNeedBackToH5) 1 else 0)
        dest.writeString(backToH5Url)
        dest.writeString(backActivity)
        dest.writeInt(if (backActivityShowTitleBar) 1 else 0)
        dest.writeLong(topicId)
        dest.writeString(businessBrandId)
    }

    // Reads in exactly the order writeToParcel writes, and only the Int value 1 reads back as
    // true. Because this delegates to the primary constructor, init runs again and rebuilds
    // uploadMedias from the restored image list or video.
    constructor(source: Parcel) : this(
        1 == source.readInt(),
        1 == source.readInt(),
        source.createTypedArrayList(PublishImage.CREATOR),
        source.readParcelable(PublishVideo::class.java.classLoader),
        source.readSerializable() as MusicItemEntity?,
        source.readString(),
        source.readString(),
        source.readParcelable(LocationBean::class.java.classLoader),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readString(),
        1 == source.readInt(),
        source.readString(),
        source.readInt(),
        source.readLong(),
        source.readString(),
        source.readLong(),
        source.readInt(),
        source.readString(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readSerializable() as BeautyTeamPublishBean?,
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readLong(),
        source.readString()
    )
}
