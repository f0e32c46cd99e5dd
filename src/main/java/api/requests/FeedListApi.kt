/*
 * Builds and sends GET requests for community feed, search, tag, topic, favorites, user, landmark,
 * music and other timeline endpoints. Each method fills an HttpRequest2 with URL parameters from
 * its arguments and hands it, with the caller's callback, to the inherited GET. Paging follows one
 * pattern: a cursor is added only when non-empty, and an empty cursor marks a first page. The
 * companion object holds process-wide state that hotChannelFeed reads and changes: a
 * once-per-session flag, in-memory shown flags and persisted last-refresh timestamps, the last two
 * written by markHotRefresh and markSaveShareRefresh. Some methods also consume one-shot flags
 * held by other objects, so the order in which feed requests are issued matters.
 */
package api.requests

import android.text.TextUtils
import app.config2.PrivacyHelper
import app.home.HomeTopConfig
import app.launch.HomeStyleHelper
import app.location.LocationProvider
import app.network.ApiUrls
import utils.NetworkUtils
import analytics.report.ReportHelper
import app.prefs.PreferenceUtils
import events.EventDispatcher
import geometry.IntPair
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.grace.http.HttpClient
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.analytics.Teemo
import com.renvozo.library.application.BaseApplication
import app.file2.FileNameUtils
import com.renvozo.image_process.types.ImageTagHelper
import com.renvozo.mtcommunity.common.HotFeedPresenter
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.widget.shadow.Shadow
import com.renvozo.mtxx.global.config.InterestHelper
import com.renvozo.pug.core.PugLog
import com.renvozo.util.GlobalFlags
import java.net.URLEncoder
import java.util.Calendar
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

class FeedListApi @JvmOverloads constructor(private val autoCancelRequest: Boolean = true) : BaseApi() {
    /**
     * count is taken as text and sent as given; a null or empty cursor is left out so the first
     * page is requested.
     */
    fun searchUser(keyword: String, count: String, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.addUrlParam("keyword", keyword)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", count)
        request.url(ApiUrls.getApiUrl() + "search/user.json")
        GET(request, callback)
    }

    /**
     * Fixes the page size at 20 for callers that do not choose one.
     */
    fun searchUserDefaultCount(keyword: String, cursor: String?, callback: BaseResponseCallback<*>?) {
        searchUser(keyword, "20", cursor, callback)
    }

    /**
     * Unlike searchUser, count is an Int converted to text, and feed_sort is sent only when
     * non-empty, so otherwise the request carries no sort parameter.
     */
    fun searchFeeds(keyWord: String, cursor: String?, count: Int, callback: BaseResponseCallback<*>?, feed_sort: String?) {
        PugLog.printLevel1Format("Search", "search_feed_list keyWord=%s feed_sort=%s cursor=%s", keyWord, feed_sort, cursor)
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "search/feeds.json")
        request.addUrlParam("keyword", keyWord)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        if (!TextUtils.isEmpty(feed_sort)) {
            request.addUrlParam("feed_sort", feed_sort)
        }
        // attachFlagTimeline is read from the companion object at call time, so every
        // timeline-style request sends the same current value.
        request.addUrlParam("attachFlag", attachFlagTimeline)
        request.addUrlParam("count", count.toString())
        GET(request, callback)
    }

    fun tagFeedList(tagId: Long, tag_name: String, isRefresh: Boolean, cursor: String?, count: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "tag/tag_feed_list.json")
        // tag_id and tag_name are each optional: a non-positive id or an empty name is left out,
        // so either or both may identify the tag.
        if (tagId > 0) {
            request.addUrlParam("tag_id", "" + tagId)
        }
        if (!TextUtils.isEmpty(tag_name)) {
            request.addUrlParam("tag_name", tag_name)
        }
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("attachFlag", attachFlagTimeline)
        // Picks the enter type from cursor and isRefresh. An empty cursor with isRefresh gives
        // ENTER_TYPE_REFRESH "0", an empty cursor without it gives ENTER_TYPE_REVERSE "2", and any
        // non-empty cursor gives ENTER_TYPE_SCROLL "1" whatever isRefresh is.
        request.addUrlParam("enter_type", if (TextUtils.isEmpty(cursor)) if (isRefresh) ENTER_TYPE_REFRESH else ENTER_TYPE_REVERSE else ENTER_TYPE_SCROLL)
        // An empty or null count falls back to a page of 20.
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        GET(request, callback)
    }

    /**
     * Uses the same enter-type rule as tagFeedList, but also sends reEnter separately as 1 or 0
     * and appends LocationProvider's location parameters before sending.
     */
    fun topicHotFeed(topicName: String, isRefresh: Boolean, reEnter: Boolean, cursor: String?, count: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "topic/hot_feed.json")
        request.addUrlParam("topic_name", topicName)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("attachFlag", attachFlagTimeline)
        val enterType = if (TextUtils.isEmpty(cursor)) if (isRefresh) ENTER_TYPE_REFRESH else ENTER_TYPE_REVERSE else ENTER_TYPE_SCROLL
        request.addUrlParam("re_enter", if (reEnter) 1 else 0)
        request.addUrlParam("enter_type", enterType)
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    fun favoritesFeedList(folderId: Long, isRefresh: Boolean, cursor: String?, count: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/feed_list.json")
        // A folderId of zero or less sends no folder_id at all.
        if (folderId > 0) {
            request.addUrlParam("folder_id", "" + folderId)
        }
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("attachFlag", attachFlagTimeline)
        request.addUrlParam("enter_type", if (TextUtils.isEmpty(cursor)) if (isRefresh) ENTER_TYPE_REFRESH else ENTER_TYPE_REVERSE else ENTER_TYPE_SCROLL)
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        GET(request, callback)
    }

    fun userLikeFeed(cursor: String?, uid: Long, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("uid", "" + uid)
        request.addUrlParam("count", "20")
        request.url(ApiUrls.getApiUrl() + "user/like_feed.json")
        GET(request, callback)
    }

    /**
     * Only fixes count at 20. The request has already been sent by the time it is returned.
     */
    fun buildDefaultUserTimeline(cursor: String?, isLoadData: Boolean, uid: Long, screen_name: String?, callback: BaseResponseCallback<*>?, showSimilarFeed: Boolean, feed_id: String): HttpRequest2 {
        return buildUserTimelineRequest(cursor, isLoadData, uid, screen_name, "20", callback, showSimilarFeed, feed_id)
    }

    /**
     * Sends the request through GET and then returns the same object, so the caller cannot change
     * parameters before it goes out.
     */
    private fun buildUserTimelineRequest(cursor: String?, isLoadData: Boolean, uid: Long, screen_name: String?, count: String?, callback: BaseResponseCallback<*>?, showSimilarFeed: Boolean, feed_id: String?): HttpRequest2 {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/user_timeline.json")
        // uid takes precedence: screen_name is sent only when uid is 0, and when both are missing
        // uid=0 is still sent.
        if (uid != 0L) {
            request.addUrlParam("uid", "" + uid)
        } else if (!TextUtils.isEmpty(screen_name)) {
            request.addUrlParam("screen_name", screen_name)
        } else {
            request.addUrlParam("uid", "" + uid)
        }
        // feed_id is added only together with showSimilarFeed; otherwise the feed_id argument is
        // ignored.
        if (showSimilarFeed) {
            request.addUrlParam("showSimilarFeed", 1) //是否显示相似推荐
            request.addUrlParam("feed_id", feed_id) //相似推荐的feed id
        }
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        // autoload goes out as "1" or "0" from isLoadData.
        request.addUrlParam("autoload", if (isLoadData) "1" else "0")
        request.addUrlParam("attachFlag", attachFlagTimeline)
        LocationProvider.addLocationParams(request)
        GET(request, callback)
        return request
    }

    /**
     * feed_id is always sent. scm is dropped when null, empty or whitespace-only, and code is
     * dropped when null.
     */
    fun videoTimeline(feedId: String, cursor: String?, count: String?, scm: String?, code: Int?,
                      callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/video_timeline.json")
        request.addUrlParam("feed_id", feedId)
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        if (!scm.isNullOrBlank()) {
            request.addUrlParam("scm", scm)
        }
        code?.let { request.addUrlParam("code", code) }
        request.addUrlParam("attachFlag", attachFlagTimeline)
        request.addUrlParam("withReqFeed", 1)
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    /**
     * Takes a PagerResponseCallback rather than a BaseResponseCallback and sends no attachFlag.
     */
    fun userLikeTimeline(cursor: String?, count: Int, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/userlike_timeline.json")
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", count.toString() + "")
        GET(request, callback)
    }

    /**
     * clear_unread=1 is sent only on the first page, when cursor is empty and clear_unread is
     * true; later pages never carry it.
     */
    fun friendTimeline(cursor: String?, callback: BaseResponseCallback<*>?, count: Int, autoLoad: Boolean, clear_unread: Boolean) {
        val request = HttpRequest2()
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("autoload", if (autoLoad) "1" else "0")
        request.addUrlParam("count", count.toString() + "")
        if (TextUtils.isEmpty(cursor) && clear_unread) {
            request.addUrlParam("clear_unread", "1")
        }
        request.url(ApiUrls.getApiUrl() + "channel/friend_timeline.json")
        GET(request, callback)
    }

    /**
     * keyword is sent even when null or empty, and no paging parameters are added.
     */
    fun sougouExpression(keyword: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "sougou/get_sougou_expression.json")
        request.addUrlParam("keyword", keyword)
        GET(request, callback)
    }

    /**
     * Before building the request, posts an IntPair on the default EventDispatcher: the first
     * value is 2 when loading more and 1 otherwise, the second value is 1. hotChannelFeed posts
     * the same shape with 0 as the second value.
     */
    fun tabFeedList(isLoadMore: Boolean, cursor: String?, tabID: String, pageCount: String, lat: String?, lng: String?, page: Int, callback: BaseResponseCallback<*>?) {
        PugLog.recordLevel4Format(Shadow.TAG, "刷新多tab autoLoad? $isLoadMore")
        EventDispatcher.getDefault().post(IntPair(if (isLoadMore) 2 else 1, 1))
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "tab/tab_feed_list.json")
        request.addUrlParam("count", pageCount)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        if (!TextUtils.isEmpty(tabID)) {
            request.addUrlParam("tab_id", tabID)
        }
        // lat and lng go out only after PrivacyHelper reports agreement, and each only when
        // non-empty, so one may be sent without the other.
        if (PrivacyHelper.getPrivacyAgreed()) {
            if (!TextUtils.isEmpty(lat)) {
                request.addUrlParam("lat", lat)
            }
            if (!TextUtils.isEmpty(lng)) {
                request.addUrlParam("lng", lng)
            }
        }
        // page goes out as its decimal text, e.g. 3 becomes "3".
        request.addUrlParam("page", "" + page)
        request.addUrlParam("autoload", if (isLoadMore) "1" else "0")
        request.addUrlParam("attachFlag", attachFlagTimeline)
        // decideNewHomePageFor is a one-shot value shared with hotChannelFeed. It is sent once
        // when non-zero and then reset to 0, so whichever of the two methods runs first takes it
        // and the other sends no refresh_type.
        val refreshType = HomeStyleHelper.decideNewHomePageFor
        if (refreshType != 0) {
            request.addUrlParam("refresh_type", refreshType)
            HomeStyleHelper.decideNewHomePageFor = 0
        }
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    /**
     * Builds the main hot-channel request from caller arguments plus several global states, some
     * of which it changes: the session-first flag, GlobalFlags.enabled and decideNewHomePageFor.
     * Comparing referer with the value from HotFeedPresenter.getLocalCacheRequestType decides
     * whether the branch with is_need_ad, image_label and user_action applies, and which pair of
     * daily checks is used.
     */
    fun hotChannelFeed(cursor: String?, count: Int, itemType: Int, autoLoad: Boolean, referer: Int, feed_id: String, remainder: Int, lat: String?, lng: String?,
                       refresh_num: Int, callback: BaseResponseCallback<*>?) {
        val saveShareReferer = HotFeedPresenter.getLocalCacheRequestType()
        // The event is posted only for requests whose referer differs from that value.
        if (referer != saveShareReferer) EventDispatcher.getDefault().post(IntPair(if (autoLoad) 2 else 1, 0))
        // Reports a pull-up refresh event only on the new home page, only for referer 1, and only
        // when paging with a non-empty cursor.
        if (HomeStyleHelper.isNewHomePage && referer == 1 && !TextUtils.isEmpty(cursor)) {
            val params: HashMap<String, String> = HashMap(1)
            params["刷新方式"] = "上拉"
            EventReporter.onEvent("home_hotrefresh", params)
        }
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/hot.json")
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        if (!TextUtils.isEmpty(InterestHelper.getPendingIds())) {
            request.addUrlParam("interest", InterestHelper.getPendingIds())
        }
        request.addUrlParam("has_interest", InterestHelper.getInterestState())
        request.addUrlParam("item_type", itemType.toString())
        request.addUrlParam("count", count.toString() + "")

        // pass_through_param and pass_through_type are attached only while
        // HomeTopConfig.isVisible.
        if (HomeTopConfig.isVisible) {
            val homeTopConfig = HomeTopConfig
            request.addUrlParam("pass_through_param", homeTopConfig.pageName)
            request.addUrlParam("pass_through_type", homeTopConfig.topHeight)
        }
        // autoload ends up "1" only when there is no cursor and either autoLoad is true or feed_id
        // is non-empty. For example, autoLoad false with feed_id "x" and an empty cursor gives
        // "1", while any non-empty cursor forces "0".
        var currLoadCache = autoLoad
        if (!autoLoad && !TextUtils.isEmpty(feed_id)) {
            currLoadCache = true
        }
        // app_start=1 goes out on one request only. The flag is cleared right after, so later
        // calls omit it until GlobalFlags.enabled is set again.
        if (GlobalFlags.enabled) {
            request.addUrlParam("app_start", 1)
            GlobalFlags.enabled = false
        }
        if (!TextUtils.isEmpty(cursor)) {
            currLoadCache = false
        }
        request.addUrlParam("autoload", if (currLoadCache) "1" else "0")
        request.addUrlParam("referer", referer.toString())
        if (referer == saveShareReferer) { //添加图像标签等推荐信息
            request.addUrlParam("is_need_ad", "1")
            val objectTagsJson = ImageTagHelper.getCachedObject("3001")
            val faceTagsJson = ImageTagHelper.getCachedArray("3001")
            // Both lookups use the same key. image_label is sent only when object tags exist, as
            // {"object": ..., "face": ...}, with face left out when absent. A JSONException is
            // only printed, and whatever was put before it is still sent.
            if (objectTagsJson != null) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("object", objectTagsJson)
                    if (faceTagsJson != null) {
                        jsonObject.put("face", faceTagsJson)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                request.addUrlParam("image_label", jsonObject.toString())
            }

            //埋点
            val savedBehavior = ImageTagHelper.getStoredString("behavior")
            // user_action goes out only when a non-empty behavior string is stored, and the
            // putStoredLongs call runs only in that case.
            if (!TextUtils.isEmpty(savedBehavior)) {
                request.addUrlParam("user_action", savedBehavior)
                //上传以后的行为为清空掉存储
                ImageTagHelper.putStoredLongs("behavior")
            }
        }
        if (!TextUtils.isEmpty(feed_id)) {
            request.addUrlParam("feed_id", feed_id)
        }
        // remainder is sent only with a non-empty cursor, i.e. only when paging.
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("remainder", remainder.toString())
        }
        if (PrivacyHelper.getPrivacyAgreed()) {
            if (!TextUtils.isEmpty(lat)) {
                request.addUrlParam("lat", lat)
            }
            if (!TextUtils.isEmpty(lng)) {
                request.addUrlParam("lng", lng)
            }
        }
        // refresh_num counts from the first page. No cursor sends 1 whatever the argument is,
        // while a cursor sends the caller's value plus one, e.g. 3 becomes 4.
        if (TextUtils.isEmpty(cursor)) { //第一刷，置为1
            request.addUrlParam("refresh_num", 1)
        } else {
            request.addUrlParam("refresh_num", refresh_num + 1)
        }

        //是否本次会话的第一次请求
        if (isSessionFirst) {
            // isSessionFirst lives in the companion object, so across all instances only the first
            // hotChannelFeed call in the process sends is_session_first=1, and every later call
            // sends 0.
            isSessionFirst = false
            request.addUrlParam("is_session_first", 1)
        } else {
            request.addUrlParam("is_session_first", 0)
        }
        // The hot feed uses attachFlagHot instead of attachFlagTimeline.
        request.addUrlParam("attachFlag", attachFlagHot)
        // page_id comes from ReportHelper for this referer, and page_type is always 1 here.
        request.addUrlParam("page_id", ReportHelper.getPageId(referer))
        request.addUrlParam("page_type", 1)
        // The device's Wi-Fi address is read fresh on each call.
        request.addUrlParam("client_local_ip", NetworkUtils.getWifiIpAddress(BaseApplication.getApplication(), ""))
        // && binds tighter than ||, so this is two separate cases. A referer other than the cached
        // type needs dailyHotShown false and no hot refresh stored for today. The cached type
        // needs dailyAdShown false and no save-and-share refresh stored for today. Either
        // in-memory flag alone suppresses is_daily_first for its case, even when the stored day
        // differs.
        if (referer != saveShareReferer && !dailyHotShown && !isHotRefreshedToday || referer == saveShareReferer && !dailyAdShown && !isSaveShareRefreshedToday) {
            request.addUrlParam("is_daily_first", 1) //是否该用户的当天第一刷
        }
        // Same one-shot consumption as in tabFeedList.
        val refreshType = HomeStyleHelper.decideNewHomePageFor
        if (refreshType != 0) {
            request.addUrlParam("refresh_type", refreshType)
            HomeStyleHelper.decideNewHomePageFor = 0
        }
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    /**
     * Like videoTimeline, but adds the privacy-gated lat/lng, a caller-given Int count and a type
     * parameter.
     */
    fun similarFeed(feedId: String, lat: String?, lng: String?, scm: String?, code: Int?, cursor: String?,
                    count: Int, callback: BaseResponseCallback<*>?, type: Int) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/similar_feed.json")
        request.addUrlParam("feed_id", feedId)
        if (PrivacyHelper.getPrivacyAgreed()) {
            if (!TextUtils.isEmpty(lat)) {
                request.addUrlParam("lat", lat)
            }
            if (!TextUtils.isEmpty(lng)) {
                request.addUrlParam("lng", lng)
            }
        }
        if (!scm.isNullOrBlank()) {
            request.addUrlParam("scm", scm)
        }
        code?.let { request.addUrlParam("code", code) }
        request.addUrlParam("count", count.toString())
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("attachFlag", attachFlagTimeline)
        request.addUrlParam("withReqFeed", 1)
        request.addUrlParam("type", type)
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    fun landmarkFeeds(backgroundFeedId: Long, coverFeedId: Long, landmarkId: Long,
                      count: String?, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/feeds.json")
        // backgroundFeedId and coverFeedId are sent only when positive, while landmark_id is
        // always sent, even when zero or negative.
        if (backgroundFeedId > 0) {
            request.addUrlParam("background_feed_id", "$backgroundFeedId")
        }
        if (coverFeedId > 0) {
            request.addUrlParam("cover_feed_id", "$coverFeedId")
        }
        request.addUrlParam("landmark_id", "" + landmarkId)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        GET(request, callback)
    }

    /**
     * Always sends landmark_id and feed_id; count falls back to 20 when empty or null.
     */
    fun landmarkSimilarFeed(landmarkId: Long, feedId: String, cursor: String?, count: String?,
                            callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/similar_feed.json")
        request.addUrlParam("landmark_id", "" + landmarkId)
        request.addUrlParam("feed_id", feedId)
        request.addUrlParam("attachFlag", attachFlagTimeline)
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        LocationProvider.addLocationParams(request)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        GET(request, callback)
    }

    /**
     * feed_ids is passed exactly as the caller built it, with a fixed page size of 20.
     */
    fun momentFeeds(feedIds: String?, cursor: String?, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "moment/feeds.json")
        request.addUrlParam("feed_ids", feedIds)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", "20")
        GET(request, callback)
    }

    /**
     * The location string is sent as given, with a fixed page size of 20.
     */
    fun locationTimeline(location: String, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.addUrlParam("location", location)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", "20")
        request.url(ApiUrls.getApiUrl() + "channel/location_timeline.json")
        request.addUrlParam("attachFlag", attachFlagTimeline)
        GET(request, callback)
    }

    /**
     * Unlike topicHotFeed, reEnter also acts as the refresh switch. An empty cursor with reEnter
     * true gives ENTER_TYPE_REFRESH "0", an empty cursor without it gives "2", and any cursor
     * gives "1".
     */
    fun musicHotFeed(musicId: Long, cursor: String?, reEnter: Boolean, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "music/hot_feed.json")
        request.addUrlParam("music_id", musicId.toString() + "")
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        val enterType = if (TextUtils.isEmpty(cursor)) if (reEnter) ENTER_TYPE_REFRESH else ENTER_TYPE_REVERSE else ENTER_TYPE_SCROLL
        request.addUrlParam("re_enter", if (reEnter) 1 else 0)
        request.addUrlParam("enter_type", enterType)
        request.addUrlParam("count", "20")
        GET(request, callback)
    }

    /**
     * Builds a fixed external URL from the keyword, the picture URL and an id passed through
     * FileNameUtils.toFileName, then runs it through HttpClient directly instead of GET, with no
     * callback. keyword and picUrl are URL-encoded as UTF-8; if encoding throws, the raw strings
     * are concatenated instead.
     */
    fun reportImageSearch(picUrl: String, keyword: String) {
        val userId = FileNameUtils.toFileName(Teemo.getGid())
        val request = HttpRequest2()
        try {
            request.url("https://pb.sogou.com/pv.gif?uigs_productid=tugelethirdparty&" +
                    "channel=sampleapp&action=send&keyword=" + URLEncoder.encode(keyword, "utf-8") + "&userid=" + userId + "&picUrl=" + URLEncoder.encode(picUrl, "utf-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            request.url("https://pb.sogou.com/pv.gif?uigs_productid=tugelethirdparty&" +
                    "channel=sampleapp&action=send&keyword=" + keyword + "&userid=" + userId + "&picUrl=" + picUrl)
        }
        HttpClient.getInstance().execute(request, null)
    }

    /**
     * Fixed page size of 20, and no attachFlag is sent.
     */
    fun realShootTimeline(cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", "20")
        request.url(ApiUrls.getApiUrl() + "channel/real_shoot.json")
        GET(request, callback)
    }

    /**
     * Sends only feed_id and location parameters, with no paging.
     */
    fun userRealtimeRecommend(feedId: String, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/user_realtime_recommend.json")
        request.addUrlParam("feed_id", feedId)
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    fun sameFunctionFeed(materialId: Long, functionId: Long, cursor: String?, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "channel/same_function_feed.json")
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        // material_id is left out when 0, while function_id is always sent; no count is sent.
        if (materialId != 0L) {
            request.addUrlParam("material_id", materialId.toString())
        }
        request.addUrlParam("function_id", functionId.toString())
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    /**
     * The url argument is ignored, so every request gets the answer chosen at construction.
     */
    override fun autoCancelRequest(url: String): Boolean {
        return autoCancelRequest
    }

    /**
     * Holds state shared by every FeedListApi instance in the process.
     */
    companion object {
        /**
         * Wire values for enter_type; tagFeedList shows how they are chosen.
         */
        private const val ENTER_TYPE_REFRESH = "0"
        private const val ENTER_TYPE_SCROLL = "1"
        private const val ENTER_TYPE_REVERSE = "2"
        /**
         * In-memory only, so they reset in a new process; the persisted timestamps read by
         * isHotRefreshedToday and isSaveShareRefreshedToday carry the daily state across restarts.
         */
        private var dailyHotShown = false
        private var dailyAdShown = false
        /**
         * True until the first hotChannelFeed call consumes it.
         */
        private var isSessionFirst = true
        /**
         * Sent unchanged as attachFlag. The timeline value is readable through
         * getAttachFlagTimeline, while the hot value has no getter here.
         */
        private var attachFlagTimeline = 159
        private var attachFlagHot = 153

        fun getAttachFlagTimeline(): Int {
            return attachFlagTimeline
        }

        val isDailyHotShown: Boolean
            get() = dailyHotShown

        val isDailyAdShown: Boolean
            get() = dailyAdShown

        /**
         * Reads the stored time of the last hot refresh and answers whether it falls on the same
         * calendar day as now, using the default Calendar.
         */
        val isHotRefreshedToday: Boolean
            get() {
                val lastHotTime = PreferenceUtils.getLong(BaseApplication.getApplication(), "LAST_HOT_REFRESH_TIME")
                val currentTime = System.currentTimeMillis()
                // 60*60*1000*24 is 86,400,000 ms, and anything older than that cannot be today, so
                // the calendar check is skipped. A smaller gap can still cross midnight: a last
                // refresh at 23:00 and now at 01:00 are two hours apart but give different
                // DAY_OF_YEAR, so the result is false.
                if (currentTime - lastHotTime > 60 * 60 * 1000 * 24) {
                    return false
                }

                // 判断时间的 时间段 是不是在当前天内
                val lastHotCalendar = Calendar.getInstance()
                lastHotCalendar.timeInMillis = lastHotTime
                val currentCalendar = Calendar.getInstance()
                currentCalendar.timeInMillis = currentTime
                return (lastHotCalendar[Calendar.YEAR] == currentCalendar[Calendar.YEAR]
                        && lastHotCalendar[Calendar.DAY_OF_YEAR] == currentCalendar[Calendar.DAY_OF_YEAR])
            }

        /**
         * Same check as isHotRefreshedToday, against the save-and-share timestamp.
         */
        val isSaveShareRefreshedToday: Boolean
            get() {
                val lastHotTime = PreferenceUtils.getLong(BaseApplication.getApplication(), "LAST_SAVE_AND_SHARE_REFRESH_TIME")
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastHotTime > 60 * 60 * 1000 * 24) {
                    return false
                }

                // 判断时间的 时间段 是不是在当前天内
                val lastHotCalendar = Calendar.getInstance()
                lastHotCalendar.timeInMillis = lastHotTime
                val currentCalendar = Calendar.getInstance()
                currentCalendar.timeInMillis = currentTime
                return (lastHotCalendar[Calendar.YEAR] == currentCalendar[Calendar.YEAR]
                        && lastHotCalendar[Calendar.DAY_OF_YEAR] == currentCalendar[Calendar.DAY_OF_YEAR])
            }

        fun setIsDailyHotShown(shown: Boolean) {
            dailyHotShown = shown
        }

        fun setIsDailyAdShown(shown: Boolean) {
            dailyAdShown = shown
        }

        /**
         * Persists the time only while dailyHotShown is false. The flag is set first, so a second
         * call in the same process does nothing and the first time is kept.
         */
        fun markHotRefresh() {
            if (!isDailyHotShown) {
                setIsDailyHotShown(true)
                PreferenceUtils.putLong2(BaseApplication.getApplication(), "LAST_HOT_REFRESH_TIME",
                        System.currentTimeMillis())
            }
        }

        /**
         * Mirror of markHotRefresh for the save-and-share case, setting dailyAdShown and its own
         * stored time.
         */
        fun markSaveShareRefresh() {
            if (!isDailyAdShown) {
                setIsDailyAdShown(true)
                PreferenceUtils.putLong2(BaseApplication.getApplication(), "LAST_SAVE_AND_SHARE_REFRESH_TIME",
                        System.currentTimeMillis())
            }
        }
    }
}
