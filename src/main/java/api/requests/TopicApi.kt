/*
 * Builds GET requests for retouch, hot, recommended and searched topics, and for the detail of one
 * topic. Each method fills an HttpRequest2, mostly inside apply, then passes it with the callback
 * to the inherited GET; paging uses an optional cursor.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 话题接口类
 */
class TopicApi : BaseApi() {

    /**
     * 加载修图话题
     *
     * @param absResponseCallback 加载数据回调
     */
    fun loadRetouchTopics(absResponseCallback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "topic/retouch_topics.json")
        // This is the only method here whose callback parameter is non-nullable.
        GET(request, absResponseCallback)
    }

    /**
     * 加载热榜话题
     *
     * @param callback 请求回调
     */
    fun loadHotTopics(callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "hot_topic/get_hot_topic.json")
        GET(request, callback)
    }

    /**
     * 话题推荐接口
     *
     * @param cursor   游标
     * @param callback 请求回调
     */
    fun loadRecommendTopics(cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2().apply {
            url(ApiUrls.getApiUrl() + "topic/recommends.json")
            // A null or empty cursor is left out, so the first call goes out without one.
            if (!TextUtils.isEmpty(cursor)) {
                addUrlParam("cursor", cursor)
            }
        }
        GET(request, callback)
    }

    /**
     * 话题搜索接口
     *
     * @param topicName 话题名称
     * @param cursor    游标
     * @param count     数量，为空时为 20
     * @param callback  请求回调
     */
    fun searchTopics(topicName: String, cursor: String?, count: String, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2().apply {
            url(ApiUrls.getApiUrl() + "search/topic.json")
            addUrlParam("keyword", topicName)
            if (!TextUtils.isEmpty(cursor)) {
                addUrlParam("cursor", cursor)
            }
            // Count falls back to "20" only when it is empty: "" sends count=20 and "5" sends
            // count=5. Keyword is sent even when it is empty.
            addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        }
        GET(request, callback)
    }

    /**
     * 加载话题详情
     *
     * @param topicName 话题名称
     * @param callback  请求回调
     */
    fun loadTopicDetail(topicName: String, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2().apply {
            url(ApiUrls.getApiUrl() + "topic/show.json")
            // Topic_name is added without an empty check, so an empty name still produces a
            // request.
            addUrlParam("topic_name", topicName)
        }
        GET(request, callback)
    }

}
