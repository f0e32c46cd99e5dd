/*
 * Builds analytics events for community screens and sends them through StatisticsManager.onEvent
 * or EventReporter. Most methods pack their arguments into a Gson JsonObject under fixed keys and
 * event names. The visit methods first filter deep-link schemes: only a non-empty URI whose host
 * is "community" is reported, and push visits also need a recognised first path segment from
 * resolveEnterType. Feed and landmark clicks instead serialise a statistics bean through the
 * shared Gson, so that bean's field names become the event keys.
 */
package com.renvozo.mtcommunity.common.statistics

import android.net.Uri
import android.text.TextUtils
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import analytics.report.StatisticsManager
import json.JsonUtils

/**
 * 社区埋点模块
 */
object CommunityStaticsticsHelper {

    @ExportedMethod
    @JvmStatic
    fun reportBackgroundWallClick(id: Long) {
        val params = JsonObject()
        params.addProperty("id", id)
        StatisticsManager.getInstance().onEvent("background_wall/click", params)
    }

    @ExportedMethod
    @JvmStatic
    fun reportBackgroundWallExpose(id: Long) {
        val params = JsonObject()
        params.addProperty("id", id)
        StatisticsManager.getInstance().onEvent("background_wall/expose", params)
    }

    @ExportedMethod
    @JvmStatic
    fun reportCommunityHomePageClick(button: Int) {
        val json = JsonObject()
        // The page is the button code divided by 100 with integer division; for example, button
        // 203 reports page 2.
        json.addProperty("page", button / 100)
        json.addProperty("button", button)
        StatisticsManager.getInstance().onEvent("community/click", json)
    }

    @ExportedMethod
    @JvmStatic
    fun reportHomeGridClick(id: Long, contentFrom: Int) {
        val json = JsonObject()
        json.addProperty("id", id)
        json.addProperty("content_from", contentFrom)
        StatisticsManager.getInstance().onEvent("recommend_grid/click", json)
    }

    @ExportedMethod
    @JvmStatic
    fun reportHomeGridExpose(id: Long, contentFrom: Int) {
        val json = JsonObject()
        json.addProperty("id", id)
        json.addProperty("content_from", contentFrom)
        StatisticsManager.getInstance().onEvent("recommend_grid/expose", json)
    }

    @ExportedMethod
    @JvmStatic
    fun statisticClickCommunityCamera() {
        EventReporter.onEvent("community_camera")
    }

    @ExportedMethod
    @JvmStatic
    fun visityCommunityOnHomeIcon(scheme: String) {
        // Empty schemes and any host other than "community" are ignored, so only community deep
        // links from the home icon count as visits.
        if (TextUtils.isEmpty(scheme)) {
            return
        }
        val url = Uri.parse(scheme)
        if ("community" != url.host) {
            return
        }
        val json = JsonObject()
        // Home-icon visits always report enter_type "3", whatever the path.
        json.addProperty("enter_type", "3")
        StatisticsManager.getInstance().onEvent("community/visit", json)
    }

    @ExportedMethod
    @JvmStatic
    fun visityCommunityOnPush(scheme: String) {
        if (TextUtils.isEmpty(scheme)) {
            return
        }
        val url = Uri.parse(scheme)
        if ("community" != url.host) {
            return
        }
        // A push visit is reported only when the path maps to a known module; the resolved "1" or
        // "2" only gates the event, which always sends "6".
        if (TextUtils.isEmpty(resolveEnterType(url))) {
            return
        }
        val json = JsonObject()
        json.addProperty("enter_type", "6")
        StatisticsManager.getInstance().onEvent("community/visit", json)
    }

    /**
     * Maps the first path segment to an enter type. A path starting with "feed" or "topic" yields
     * "1", one starting with "personal" or "like" yields "2", and any other segment, no segment or
     * a null URI yields null.
     */
    fun resolveEnterType(url: Uri?): String? {
        if (url == null) {
            return null
        }
        val module = url.pathSegments.firstOrNull()
        val enterType: String?
        when (module) {
            "chat", "feed", "topic", "popular", "home" -> enterType = "1"
            "personal", "message_fan", "like", "comment", "letter" -> enterType = "2"
            else -> enterType = null
        }
        return enterType
    }

    fun reportMentionClick(screenName: String, from: String) {
        // Clicks with an empty screen name are dropped.
        if (TextUtils.isEmpty(screenName)) {
            return
        }
        val json = JsonObject()
        json.addProperty("from", from)
        json.addProperty("screen_name", screenName)
        StatisticsManager.getInstance().onEvent("mention/click", json)
    }

    fun reportFeedClick(feedBean: FeedBean?, position: Int) {
        if (feedBean == null) {
            return
        }
        val bean = StatisticsFeedClickBean(feedBean)
        // Converts the zero-based adapter position to the one-based click number; position 0 is
        // reported as 1.
        bean.click_number = position + 1
        // Serialises the whole bean with the shared Gson, so each of its fields becomes a property
        // of the event.
        val json = JsonUtils.getGson().toJsonTree(bean).asJsonObject
        StatisticsManager.getInstance().onEvent("feed/click", json)
    }

    fun reportLandmarkClick(landmarkBean: LandmarkBean?, from: String) {
        if (landmarkBean == null) {
            return
        }
        val bean = StatisticsLandmarkBean(landmarkBean, from)
        reportLandmarkStat(bean)
    }

    /**
     * Can also be called directly with a prebuilt bean; it sends the same "landmark/click" event
     * as reportLandmarkClick.
     */
    fun reportLandmarkStat(landmarkBean: StatisticsLandmarkBean) {
        val json = JsonUtils.getGson().toJsonTree(landmarkBean).asJsonObject
        StatisticsManager.getInstance().onEvent("landmark/click", json)
    }
}
