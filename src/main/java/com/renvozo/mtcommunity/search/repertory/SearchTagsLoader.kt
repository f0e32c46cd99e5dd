/*
 * Searches tags by keyword one page at a time and posts results, errors and offline failures into
 * the MediatorLiveData given to the constructor. searchTags picks between a fresh search and the
 * next page, requestTags sends the request with the callback's nextCursor, and the callback clears
 * isLoading and posts the outcome. isLoading is the only guard against overlapping requests, so it
 * is cleared on both the result path and the failure path.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.TagApi
import com.renvozo.meitupic.meltenor.data.Resource
import utils.NetworkUtils

class SearchTagsLoader constructor(mSearchTags: MediatorLiveData<Resource<List<TagBean>>>) {
    private val tagRepository = TagApi()
    val tags = mSearchTags
    private var isLoading = false
    private var keyword: String? = null

    private val callback = object : PagerResponseCallback<TagBean>() {

        override fun onPageResult(resultList: List<TagBean>, firstPage: Boolean, fromBoot: Boolean, isEnd: Boolean) {
            super.onPageResult(resultList, firstPage, fromBoot, isEnd)
            isLoading = false
            // Passes the page and type 3 to StatisticsTagBean before observers receive the list.
            StatisticsTagBean.setTagsFromType(resultList, 3)
            tags.postValue(Resource.success(resultList, !isEnd, firstPage, fromBoot))
        }

        override fun handleResponseFailure(error: ResponseBean?) {
            super.handleResponseFailure(error)
            isLoading = false
            error?.let { tags.postValue(Resource.error(it.msg)) }
        }
    }


    /**
     * A non-null query resets paging and stores the trimmed keyword, stopping there if it is
     * blank. A null query pages on with the stored keyword, or does nothing if no keyword is set.
     */
    fun searchTags(query: String?) {
        if (query != null) {
            keyword = query.trim { it <= ' ' }
            callback.resetPaging(true)
            if (keyword!!.isEmpty()) return
        } else if (TextUtils.isEmpty(keyword)) return
        tags.postValue(Resource.empty<List<TagBean>>())
        if (!isLoading) {
            requestTags(keyword!!)
        }
    }

    /**
     * isLoading is set only when a request is actually sent, so the offline branch leaves
     * searchTags free to retry.
     */
    private fun requestTags(trim: String) {
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            isLoading = true
            tagRepository.searchTags(trim, callback.nextCursor, callback)
        } else {
            tags.postValue(Resource.networkError<List<TagBean>>(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }

}
