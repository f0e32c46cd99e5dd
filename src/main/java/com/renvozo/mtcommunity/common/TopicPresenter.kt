package com.renvozo.mtcommunity.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import api.requests.TopicApi
import com.renvozo.community.ui.redpacket.redpacket.login.ActiveRedPacketController
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import java.lang.ref.WeakReference

/**
 * Loads the details of one topic (by name) for the topic page and hands them to the page's
 * callback on the main thread. While the page was opened for a running campaign (active), the
 * feeds it opens carry that campaign's id.
 */
class TopicPresenter private constructor(
    private val topicName: String,
    internal val callback: BaseFeedPresenter.PresenterCallback<TopicBean>
) {
    private val topicApi = TopicApi()
    /** The topics of a topic list loaded page by page (TopicResponseCallback2), and whether a page is on its way. */
    internal val topicList = mutableListOf<TopicBean>()
    internal var isLoading = false
    private var activityRef: WeakReference<Activity>? = null
    private var active = false

    /** The campaign id handed to the detail pages; 0 when the page isn't in a campaign. */
    val aid: Int
        get() = if (active) ActiveRedPacketController.getInstance().activeAid else 0

    /** The page's activity, held weakly; answers come only while it is set and not finishing. */
    fun setActivity(activity: Activity?) {
        activityRef = activity?.let { WeakReference(it) }
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun fetchTopic() {
        topicApi.loadTopicDetail(topicName, object : BaseResponseCallback<TopicBean>() {
            override fun handleResponseSuccess(result: TopicBean?, hasCache: Boolean) {
                super.handleResponseSuccess(result, hasCache)
                deliver { callback.onItemLoaded(result, hasCache) }
            }

            override fun handleResponseFailure(reason: ResponseBean?) {
                super.handleResponseFailure(reason)
                deliver {
                    if (reason == null || reason.isNetworkError) {
                        callback.onNetworkFailure(reason)
                    } else {
                        callback.onResponseFailure(reason)
                    }
                }
            }
        })
    }

    private fun deliver(action: () -> Unit) {
        mainHandler.post {
            val activity = activityRef?.get()
            if (activity != null && !activity.isFinishing) {
                action()
            }
        }
    }

    companion object FACTORY {
        internal val mainHandler = Handler(Looper.getMainLooper())

        fun create(topicName: String, callback: BaseFeedPresenter.PresenterCallback<TopicBean>): TopicPresenter {
            return TopicPresenter(topicName, callback)
        }
    }
}
