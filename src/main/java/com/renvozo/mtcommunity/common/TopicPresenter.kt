package com.renvozo.mtcommunity.common

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import api.requests.TopicApi
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * Loads one topic's details for the topic screen (TopicApi.loadTopicDetail) and hands the topic,
 * or the failure, to the callback on the main thread. aid is the id of the campaign the topic
 * belongs to, read from the "aid" parameter of its campaign page, 0 when it has none.
 */
class TopicPresenter private constructor(
    private val topicName: String,
    private val callback: BaseFeedPresenter.PresenterCallback<TopicBean>
) {
    private val topicApi = TopicApi()
    private var activity: Activity? = null
    private var active = false

    var aid: Int = 0
        private set

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /** Whether the screen was opened to show the topic's campaign. */
    fun setActive(active: Boolean) {
        this.active = active
    }

    fun fetchTopic() {
        topicApi.loadTopicDetail(topicName, object : BaseResponseCallback<TopicBean>() {
            override fun handleResponseSuccess(result: TopicBean?, hasCache: Boolean) {
                super.handleResponseSuccess(result, hasCache)
                val url = result?.topic_activity_url
                aid = if (TextUtils.isEmpty(url)) 0 else Uri.parse(url).getQueryParameter("aid")?.toIntOrNull() ?: 0
                BaseFeedPresenter.obtainHandler().post { callback.onItemLoaded(result, hasCache) }
            }

            override fun handleResponseFailure(reason: ResponseBean) {
                super.handleResponseFailure(reason)
                BaseFeedPresenter.obtainHandler().post {
                    if (reason.isNetworkError) {
                        callback.onNetworkFailure(reason)
                    } else {
                        callback.onResponseFailure(reason)
                    }
                }
            }
        })
    }

    companion object FACTORY {
        fun create(topicName: String, callback: BaseFeedPresenter.PresenterCallback<TopicBean>): TopicPresenter {
            return TopicPresenter(topicName, callback)
        }
    }
}
