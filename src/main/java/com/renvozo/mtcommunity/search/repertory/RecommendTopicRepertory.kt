/*
 * Loads recommended topics page by page and publishes each page as a Resource. The paging cursor
 * is held by the callback between calls: load(false) resets it so the fetch starts over, while
 * load(true) continues from the current cursor. The loading flag blocks a second request until the
 * callback clears it on a page result or failure.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.RecommendTopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.TopicApi
import com.renvozo.meitupic.meltenor.data.Resource
import utils.NetworkUtils

class RecommendTopicRepertory(private val mRecommendTopics: MediatorLiveData<Resource<List<RecommendTopicBean>>>) {
    private var loading = false
    private val loader = TopicApi()
    private var pageSize = 10
    private val callback = object : PagerResponseCallback<RecommendTopicBean>() {

        override fun onPageResult(data: List<RecommendTopicBean>, fromCache: Boolean, needReload: Boolean, reachedEnd: Boolean) {
            super.onPageResult(data, fromCache, needReload, reachedEnd)
            loading = false
            // The second argument is the inverse of reachedEnd, true while more pages remain.
            mRecommendTopics.postValue(Resource.success(data, !reachedEnd, fromCache, needReload))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // A null bean posts nothing, leaving observers on the loading state.
            if (bean != null) {
                mRecommendTopics.postValue(Resource.failure(bean.msg))
            }
        }
    }

    fun load(loadMore: Boolean) {
        mRecommendTopics.postValue(Resource.loading())

        // A call during a request posts loading only; it neither resets paging nor starts another
        // fetch.
        if (!loading) {
            if (!loadMore) {
                // Resetting before the fetch makes the cursor read in fetch the starting one
                // rather than the cursor left by the previous page.
                callback.resetPaging(true)
            }
            fetch()
        }
    }

    private fun fetch() {
        if (NetworkUtils.isConnected(BaseApplication.getApplication())) {
            loading = true
            // The cursor is taken from the callback, which keeps the paging state across calls.
            loader.loadRecommendTopics(callback.nextCursor, callback)
        } else {
            // Offline, the loading flag stays false, so a later load retries from the same cursor.
            mRecommendTopics.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
