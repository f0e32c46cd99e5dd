/*
 * Searches topics by keyword in pages of pageSize and posts every outcome into the supplied
 * MediatorLiveData. searchTopics with a non-null query resets paging and starts over, while a null
 * query continues with the stored keyword. requestTopics sends the request using the callback's
 * nextCursor. The callback and requestTopics share isLoading, which is set when a request is sent
 * and cleared when a result or failure returns.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.TopicApi
import com.renvozo.meitupic.meltenor.data.Resource
import utils.NetworkUtils

class SearchTopicsLoader constructor(mSearchTopics: MediatorLiveData<Resource<List<TopicBean>>>) {
    private val topicRepository = TopicApi()
    val topics = mSearchTopics
    private var isLoading = false
    private var keyword: String? = null
    /**
     * Public and read at each request, so a change applies from the next page fetched.
     */
    var pageSize = 10


    private val callback = object : PagerResponseCallback<TopicBean>() {

        // resultList may be null and reaches Resource.success unchanged.
        override fun onPageResult(resultList: List<TopicBean>?, firstPage: Boolean, fromBoot: Boolean, isEnd: Boolean) {
            super.onPageResult(resultList, firstPage, fromBoot, isEnd)
            isLoading = false
            topics.postValue(Resource.success(resultList, !isEnd, firstPage, fromBoot))
        }

        override fun handleResponseFailure(error: ResponseBean?) {
            super.handleResponseFailure(error)
            isLoading = false
            error?.let { topics.postValue(Resource.error(it.msg)) }
        }
    }


    /**
     * Posts the empty state before any request, even when a request is already in flight and no
     * new one is sent.
     */
    fun searchTopics(query: String?) {
        if (query != null) {
            keyword = query.trim { it <= ' ' }
            callback.resetPaging(true)
            if (keyword!!.isEmpty()) return
        } else if (TextUtils.isEmpty(keyword)) return
        topics.postValue(Resource.empty<List<TopicBean>>())
        if (!isLoading) {
            requestTopics(keyword!!)
        }
    }

    private fun requestTopics(trim: String) {
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            isLoading = true
            topicRepository.searchTopics(trim, callback.nextCursor, pageSize.toString(), callback)
        } else {
            topics.postValue(Resource.networkError<List<TopicBean>>(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }


}
