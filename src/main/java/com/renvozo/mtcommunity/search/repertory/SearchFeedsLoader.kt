/*
 * Runs a paged keyword search for feeds and posts every outcome into the MediatorLiveData given to
 * the constructor. searchFeeds picks between a fresh search and the next page, requestFeeds sends
 * one request using the paging callback's nextCursor, and the callback clears isLoading and posts
 * the page or the error. A non-null query starts over from the first page, while a null query
 * fetches the next page for the stored keyword.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.FeedListApi
import com.renvozo.meitupic.meltenor.data.Resource
import utils.NetworkUtils

class SearchFeedsLoader constructor(mSearchFeeds: MediatorLiveData<Resource<List<FeedBean>>>) {
    private val feeds = mSearchFeeds
    private var isLoading = false
    private var keyword: String? = null
    private val pageSize = 12
    private var page = 0 //首次非搜索结果返回后置为1

    private val feedRequest = FeedListApi()
    private val callback = object : PagerResponseCallback<FeedBean>() {

        // Clears isLoading so the next searchFeeds call can send a request. For example, after a
        // new query with isSearchData false, the first result posts 1 and moves page to 1; later
        // pages post 0 until a non-null query resets page to 0.
        override fun onPageResult(resultList: List<FeedBean>, firstPage: Boolean, fromBoot: Boolean, isEnd: Boolean) {
            super.onPageResult(resultList, firstPage, fromBoot, isEnd)
            isLoading = false
            if (!isSearchData && page == 0) {
                page = 1
                feeds.postValue(Resource.successPaged(resultList, !isEnd, firstPage, fromBoot, 1))
            } else {
                feeds.postValue(Resource.successPaged(resultList, !isEnd, firstPage, fromBoot, 0))
            }
        }

        // A null error only clears isLoading and leaves the LiveData unchanged.
        override fun handleResponseFailure(error: ResponseBean?) {
            super.handleResponseFailure(error)
            isLoading = false
            error?.let { feeds.postValue(Resource.error(it.msg)) }
        }
    }


    /**
     * Trimming drops every character up to ' ', so a query of only spaces stops after resetting
     * paging. A call made while a request is in flight still posts the empty state but sends
     * nothing.
     */
    fun searchFeeds(query: String?, fromSource: String?) {
        if (query != null) {
            page = 0 //搜索关键字改变副参初始值为0
            keyword = query.trim { it <= ' ' }
            callback.resetPaging(true)
            if (keyword!!.isEmpty()) return
        } else if (TextUtils.isEmpty(keyword)) return
        feeds.postValue(Resource.empty<List<FeedBean>>())
        if (!isLoading) {
            requestFeeds(keyword!!, fromSource)
        }
    }

    private fun requestFeeds(trim: String, fromSource: String?) {
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            isLoading = true
            feedRequest.searchFeeds(trim, callback.nextCursor, pageSize, callback, fromSource)
        } else {
            feeds.postValue(Resource.networkError<List<FeedBean>>(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }

}
