/*
 * Builds the query for one 20-item page of the video timeline around a feed and sends it as a GET,
 * with results delivered through the given list callback.
 */
package feed2

import api.requests.FeedListApi
import com.renvozo.community.util.HttpClient
import com.renvozo.community.util.ListHttpCallback
import com.renvozo.mtcommunity.common.bean.FeedBean
import app.location.LocationProvider

/**
 * Feed 时间线加载器
 */
class FeedTimelineLoader {

    fun loadVideoTimeline(
        feedId: String,
        cursor: String?,
        scm: String?,
        code: Int?,
        callback: ListHttpCallback<FeedBean>
    ) {
        val params = mutableMapOf<String, String>().apply {
            put("feed_id", feedId)
            put("count", "20")
            put("attachFlag", FeedListApi.getAttachFlagTimeline().toString())
        }
        // A null or blank cursor means the first page, which sends withReqFeed=1 in place of a
        // cursor.
        if (!cursor.isNullOrBlank()) {
            params["cursor"] = cursor
        } else {
            params["withReqFeed"] = "1"
        }
        if (!scm.isNullOrBlank()) {
            params["scm"] = scm
        }
        code?.let { params["code"] = it.toString() }
        // Location parameters go in last, so putAll overwrites any earlier key with the same name.
        LocationProvider.getLocationParams()?.let { params.putAll(it) }
        HttpClient.get("channel/video_timeline.json", params, callback)
    }
}
