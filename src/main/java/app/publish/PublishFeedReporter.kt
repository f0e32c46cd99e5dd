/*
 * Turns a finished upload into a feed-creation request and reports how it turns out. publish
 * flattens a CommunityUploadFeed into a string form map, including the media JSON from
 * buildMediaJson, and posts it to feed/create.json. PublishFeedCallback then notifies the caller
 * and EventBus, clears the draft on success, and sends a publish_success or publish_fail event
 * through reportPublishEvent. searchLocations separately posts coordinates to
 * location/search.json, and LocationSearchCallback pushes up to count results into LiveData.
 */
package app.publish

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.album.base.upload.bean.UploadBean
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.base.upload.event.UploadFeedResult
import com.renvozo.community.bean.LocationBean
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.community.ui.publish.draft.Draft
import com.renvozo.community.ui.publish.draft.DraftUtils
import com.renvozo.community.util.HttpClient
import com.renvozo.community.util.ListHttpCallback
import com.renvozo.community.util.SingleHttpCallback
import com.renvozo.community.util.showToastText
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.music.MusicItemEntity
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.pug.core.PugLog
import community.location.SelectableLocation
import json.JsonUtils
import app.config2.PrivacyHelper
import org.greenrobot.eventbus.EventBus
import logo2.LogoHelper

/**
 * 发布相关的逻辑，包括网络请求和打点
 */
class PublishFeedReporter {

    /**
     * Builds the JSON array string sent as "medias". A video feed yields one object. An image feed
     * yields one object per imageList entry, paired by index with uploadMedias, which supplies the
     * URLs and sizes. A null video returns an empty string instead of an array. A null imageList
     * returns "[]".
     */
    private fun buildMediaJson(feed: CommunityUploadFeed): String {
        val images = feed.imageList
        val video = feed.video
        val medias = JsonArray()
        if (feed.isVideo) {
            if (video == null) {
                return ""
            }
            // Expects uploadMedias to hold the video upload at index 0 and its cover at index 1,
            // both as UploadBean.
            val uploadVideoBean = feed.uploadMedias[0] as UploadBean
            val uploadCoverBean = feed.uploadMedias[1] as UploadBean

            val item = JsonObject()

            if (feed.from == 15) {
                //来自相册时，视频取原始地址
                item.addProperty("original_url", uploadVideoBean.uploadUrlData)
            } else {
                item.addProperty("url", uploadVideoBean.uploadUrlData)
            }
            item.addProperty("thumb", uploadCoverBean.uploadUrlData)
            item.addProperty("width", video.width)
            item.addProperty("height", video.height)
            // Sends duration divided by 1000 as a float, so a duration of 15300 is sent as 15.3.
            item.addProperty("duration", video.duration / 1000f)

            val tags = video.tags
            tags?.let {
                val tagsArray = JsonArray()
                tags.list.forEach {
                    val tagObj = JsonObject()
                    tagObj.addProperty("left", it.left)
                    tagObj.addProperty("text", it.tagName)
                    tagObj.addProperty("x", it.x)
                    tagObj.addProperty("y", it.y)
                    tagsArray.add(tagObj)
                }
                // Tags are added as the string form of the array, not as a nested array, so the
                // server receives JSON text inside a string field.
                item.addProperty("tags", tagsArray.toString())
            }

            if (!video.effects.isNullOrEmpty()) {
                item.addProperty("effects", video.effects)
            }

            if (!video.textInVideo.isNullOrEmpty()) {
                item.addProperty("text", video.textInVideo)
            }

            if (!video.effects2.isNullOrEmpty()) {
                item.addProperty("effects2", video.effects2)
            }
            // Video effects_type is sent only when positive. Images use != 0 below, so a negative
            // image value is still sent.
            if (video.effectsType > 0) {
                item.addProperty("effects_type", video.effectsType)
            }
            medias.add(item)
        } else {
            images?.forEachIndexed { index, it ->
                val item = JsonObject()

                // An image whose local path already starts with "http" reports its upload URL
                // under original_url rather than url. The same index must exist in uploadMedias
                // for every image.
                val isAlbum = (feed.uploadMedias[index] as UploadBean).localPath!!.startsWith("http")
                if (isAlbum) {
                    item.addProperty(
                        "original_url",
                        (feed.uploadMedias[index] as UploadBean).uploadUrlData
                    )
                } else {
                    item.addProperty(
                        "url",
                        (feed.uploadMedias[index] as UploadBean).uploadUrlData
                    )
                }
                item.addProperty("width", (feed.uploadMedias[index] as UploadBean).width)
                item.addProperty("height", (feed.uploadMedias[index] as UploadBean).height)

                // Coordinates are skipped only when both are exactly 0.0. A point with one zero
                // axis is still sent.
                if (it.longitude != 0.0 || it.latitude != 0.0) {
                    item.addProperty("lng", it.longitude)
                    item.addProperty("lat", it.latitude)
                }
                if (it.shotTime != 0L) {
                    item.addProperty("shoot_time", it.shotTime)
                }
                if (!it.effects.isNullOrEmpty()) {
                    item.addProperty("effects", it.effects)
                }
                if (it.effectsType != 0) {
                    item.addProperty("effects_type", it.effectsType)
                }

                if (!it.effects2.isNullOrEmpty()) {
                    item.addProperty("effects2", it.effects2)
                }
                val tags = it.tags
                tags?.let {
                    val tagsArray = JsonArray()
                    tags.list.forEach {
                        val tagObj = JsonObject()
                        tagObj.addProperty("left", it.left)
                        tagObj.addProperty("text", it.tagName)
                        tagObj.addProperty("x", it.x)
                        tagObj.addProperty("y", it.y)
                        tagsArray.add(tagObj)
                    }
                    item.addProperty("tags", tagsArray.toString())
                }

                if (it.textPicText != null) {
                    item.addProperty("text", it.textPicText)
                }
                medias.add(item)
            }
        }
        return medias.toString()
    }

    /**
     * Collects the analytics parameters shared by the success and failure events and tracks them
     * under eventName. A non-null reason marks the failure path and replaces the "recreate" flag.
     * A non-null feedBean supplies the server's feed_id and media count.
     */
    private fun reportPublishEvent(
        eventName: String,
        feed: CommunityUploadFeed,
        feedBean: FeedBean?,
        reason: Long?
    ) {
        val parmas = ArrayList<EventParam.Param>()
        if (reason != null) {
            parmas.add(EventParam.Param("reason", reason.toString()))
        } else {
            parmas.add(EventParam.Param("recreate", if (feed.isRetried) "1" else "0"))
        }
        parmas.add(EventParam.Param("source", feed.from.toString()))

        if (feed.isVideo) {
            parmas.add(EventParam.Param("feed_type", "1"))
            // For video, feed_cnt carries the video duration rather than a count, and video must
            // be non-null here.
            parmas.add(EventParam.Param("feed_cnt", feed.video!!.duration.toString()))
        } else {
            parmas.add(EventParam.Param("feed_type", "0"))
            // The server's media count is preferred over the local image list. If both are
            // missing, feed_cnt is omitted.
            if (feedBean != null) {
                parmas.add(EventParam.Param("feed_cnt", feedBean.medias.size.toString()))
            } else if (feed.imageList != null) {
                parmas.add(EventParam.Param("feed_cnt", feed.imageList!!.size.toString()))
            }
        }
        if (feedBean == null) {
            parmas.add(EventParam.Param("feed_id", ""))
        } else {
            parmas.add(EventParam.Param("feed_id", feedBean.feed_id))
        }
         // An absent or empty location id is reported as the literal text "NULL", not left out.
         if (feed.location?.locationId.isNullOrEmpty()) {
             parmas.add(EventParam.Param("location_id", "NULL"))
        } else {
            parmas.add(EventParam.Param("location_id", feed.location?.locationId))
        }
        if (!feed.location?.name.isNullOrEmpty()) {
            parmas.add(EventParam.Param("location_name", feed.location?.name))
        }
        if (!feed.fromTopic.isNullOrEmpty()) {
            parmas.add(EventParam.Param("topic_name", feed.fromTopic))
        }

        if (feed.businessBrandId.isNullOrEmpty()) {
            parmas.add(EventParam.Param("is_brand_welfare", "0"))
        } else {
            parmas.add(EventParam.Param("is_brand_welfare", "1"))
        }
        parmas.add(EventParam.Param("水印类型", LogoHelper.getLogoSource()))
        parmas.add(EventParam.Param("is_describe", if (feed.text.isNullOrEmpty()) "0" else "1"))
        parmas.add(EventParam.Param("is_red", if (feed.isFromRedPacket) "1" else "0"))

        val source = feed.from
        if (source == 5 || source == 6 || source == 11 || source == 12) {
            parmas.add(EventParam.Param("source_ext", feed.sourceExt.toString()))
        }

        val music = feed.music
        // A null music or a materialId of 0 omits music_id. Music with musicSource 2 reports
        // "native" instead of its id.
        if (music != null && music.materialId != 0L) {
            if (music.musicSource == 2) {
                parmas.add(EventParam.Param("music_id", "native"))
            } else {
                parmas.add(EventParam.Param("music_id", "" + music.materialId))
            }
        }
        // Uses source when it is positive and otherwise falls back to musicSource. For example,
        // source 0 and musicSource 3 pass 3. A negative mapped type omits music_source.
        val musicSource =
            if ((music?.source ?: 0) > 0) music!!.source else (music?.musicSource ?: 0)
        val type = MusicItemEntity.getReportMusicSource(musicSource)
        if (type >= 0) {
            parmas.add(EventParam.Param("music_source", type.toString()))
        }
        parmas.add(EventParam.Param("is_draft", if (feed.isFromDrafts) "1" else "0"))
        parmas.add(EventParam.Param("is_album", if (feed.from == 15) "1" else "0"))
        parmas.add(EventParam.Param("is_sq_bubble", if (feed.isFromCommunityBubble) "1" else "0"))
        val beauty = feed.beautyTeamInfo
        if (beauty != null) {
            // Beauty type 1 counts only when from is 14. Type 2 sets a different flag regardless
            // of from.
            if (beauty.type == 1 && feed.from == 14) {
                parmas.add(EventParam.Param("is_xiutu", "1"))
            } else if (beauty.type == 2) {
                parmas.add(EventParam.Param("is_from_xiutu", "1"))
            }
        }
        if (!feed.activityId.isNullOrBlank()) {
            parmas.add(EventParam.Param("active_id", feed.activityId))
        }
        parmas.add(EventParam.Param("is_title", if (!feed.title.isNullOrEmpty()) "1" else "0"))
        PageTracker.getInstance().trackEventWithId(1, 9999, eventName, 0L, 1, parmas)
    }

    private fun trackPublishFail(feed: CommunityUploadFeed, reason: Long) {
        reportPublishEvent("publish_fail",feed, null, reason)
    }

    private fun trackPublishSuccess(feed: CommunityUploadFeed, feedBean: FeedBean) {
        reportPublishEvent("publish_success", feed, feedBean, null)
    }

    /**
     * Sends the create request for uploadFeed and returns at once. The outcome arrives later
     * through PublishFeedCallback, which keeps backupId to delete the matching draft on success.
     * Only non-blank optional values become fields, so absent ones are omitted rather than sent
     * empty.
     */
    fun publish(uploadFeed: CommunityUploadFeed, backupId: Long, uploadCallback: UploadCallback?) {
        val medias: String = buildMediaJson(uploadFeed)

        val map = mutableMapOf<String, String>("medias" to medias, "text" to (uploadFeed.text ?: ""))
        // Latitude and longitude are attached only after privacy consent. The location name and id
        // below are sent either way.
        if (PrivacyHelper.getPrivacyAgreed()) {
            uploadFeed.latitude?.let {
                if (it.isNotBlank()) {
                    map["lat"] = it
                }
            }
            uploadFeed.longitude?.let {
                if (it.isNotBlank()) {
                    map["lng"] = it
                }
            }
        }

        uploadFeed.location?.name?.let {
            if (it.isNotBlank()) {
                map["location"] = it.toString()
            }
        }
        if (uploadFeed.isRetried) {
            map["recreate"] = "1"
        }
        // A materialId of 0 becomes "0", which is not blank, so it is still sent here, unlike in
        // the analytics event.
        uploadFeed.music?.materialId?.toString()?.let {
            if (it.isNotBlank()) {
                map["music_id"] = it
            }
        }
        uploadFeed.usedARsId?.let {
            if (it.isNotBlank()) {
                map["ar_id"] = it
            }
        }
        if (uploadFeed.useAR) {
            map["use_ar"] = "1"
        }
        map["from"] = uploadFeed.from.toString()
        uploadFeed.location?.locationId?.let {
            if (it.isNotBlank()) {
                map["real_location_id"] = it
            }
        }

        // The same materialId is sent a second time under feed_music_id.
        uploadFeed.music?.materialId?.toString()?.let {
            if (it.isNotBlank()) {
                map["feed_music_id"] = it
            }
        }
        uploadFeed.music?.source?.toString()?.let {
            if (it.isNotBlank()) {
                map["music_source"] = it
            }
        }
        uploadFeed.music?.musicOP?.let {
            if (it.isNotBlank()) {
                map["music_op"] = it
            }
        }
        val beauty = uploadFeed.beautyTeamInfo
        // For beauty type 2 only, the original feed and media ids are sent as a JSON string in
        // origin_data.
        if (beauty != null && beauty.type == 2) {
            val gson: Gson = JsonUtils.getGson()
            val obj = JsonObject()
            obj.addProperty("feed_id", beauty.feedId)
            obj.addProperty("media_id", beauty.mediaId)
            val dataStr = gson.toJson(obj)
            map["origin_data"] = dataStr
        }
        if (uploadFeed.isFromRedPacket) {
            map["red_envelope"] = "1"
        }
        // isRealShot is checked first, so it takes precedence over from == 15 when both hold.
        if (uploadFeed.isRealShot) {
            map["source"] = "12"
        } else if (uploadFeed.from == 15) {
            map["source"] = "22"
        }
        if (uploadFeed.title?.isNotEmpty() == true) {
            map["feed_title"] = uploadFeed.title!!
        }
        uploadFeed.businessBrandId?.let {
            if (it.isNotBlank()) {
                map["tag_brand_id"] = it
            }
        }
        // The reporter is passed in so the callback can send the success or failure analytics
        // event.
        HttpClient.post(
            "feed/create.json", map, PublishFeedCallback(
                uploadCallback,
                uploadFeed,
                backupId,
                this
            )
        )
    }

    /**
     * Posts the coordinates and count as strings. Results reach recommendLocations asynchronously
     * through LocationSearchCallback.
     */
    fun searchLocations(
        latitude: Float,
        longitude: Float,
        count: Int,
        recommendLocations: MutableLiveData<MutableList<SelectableLocation>>
    ) {
        HttpClient.post(
            "location/search.json",
            mapOf(
                "lat" to latitude.toString(),
                "lng" to longitude.toString(),
                "count" to count.toString()
            ), LocationSearchCallback(recommendLocations, count)
        )
    }

    /**
     * Handles the create-feed response for one feed. It holds the feed, its draft backupId and the
     * reporter that sends analytics.
     */
    class PublishFeedCallback(
        private val uploadCallback: UploadCallback?,
        val feed: CommunityUploadFeed,
        val backupId: Long,
        private val reporter: PublishFeedReporter
    ) :
        SingleHttpCallback<FeedBean>() {

        /**
         * On failure, marks the feed as failed before posting UploadFeedResult, so subscribers see
         * isFail set. The draft is kept, and the error code becomes the event's reason.
         */
        override fun onError(errorCode: Int, errorMsg: String) {
            showToastText(errorMsg)
            uploadCallback?.onResult(errorCode, errorMsg)
            feed.isFail = true
            EventBus.getDefault().post(UploadFeedResult(feed, errorMsg))
            PugLog.log(
                "YY",
                "uploadFeed publish_fail-> source = ${feed.source} source_ext = ${feed.sourceExt}"
            )
            reporter.trackPublishFail(feed, errorCode.toLong())
        }

        /**
         * On success, removes the feed from upload progress and deletes its draft, then posts both
         * the result wrapper and the raw FeedBean on EventBus for subscribers of either type.
         */
        override fun onSuccess(bean: FeedBean) {
            uploadCallback?.onFeedUploaded(feed, bean)
            UploadFeedProgressEvent.removeFeed(feed)
            DraftUtils.deleteDraft(backupId)
            EventBus.getDefault().post(UploadFeedResult(feed, bean))
            EventBus.getDefault().post(bean)
            PugLog.log(
                "YY",
                "uploadFeed publish_success-> source = ${feed.source} source_ext = ${feed.sourceExt}"
            )
            reporter.trackPublishSuccess(feed, bean)
        }
    }

    /**
     * Receives location search results, keeping the requested count so it can trim the list.
     */
    class LocationSearchCallback(
        private val recommendLocations: MutableLiveData<MutableList<SelectableLocation>>,
        private val count: Int
    ) :
        ListHttpCallback<LocationBean>() {
        /**
         * Errors only show a toast. The LiveData is left unchanged, so observers keep their
         * previous list.
         */
        override fun onError(errorCode: Int, errorMsg: String) {
            showToastText(errorMsg)
        }

        /** At most count of the nearby locations, none selected. */
        override fun onListSuccess(list: List<LocationBean>, nextCursor: String?) {
            // postValue hands the list to the main thread. If several posts arrive before it runs,
            // observers receive only the last one.
            recommendLocations.postValue(list.take(count).map { SelectableLocation(it, false) }.toMutableList())
        }
    }
}
