/*
 * Searches users by keyword in pages of pageSize and posts results, errors and offline failures
 * into the supplied MediatorLiveData. searchUsers picks between a new search and the next page,
 * requestUsers sends one request with the callback's nextCursor, and the callback clears isLoading
 * and posts what came back. A second call made while a request is in flight does not send another
 * one.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.FeedListApi
import com.renvozo.meitupic.meltenor.data.Resource
import utils.NetworkUtils

class SearchUsersLoader constructor(mSearchUsers: MediatorLiveData<Resource<List<UserBean>>>) {
    /**
     * User search goes through FeedListApi rather than a separate user API.
     */
    private val userRepository = FeedListApi()
    private val users = mSearchUsers
    private var isLoading = false
    private var keyword: String? = null
    var pageSize = 10


    private val callback = object : PagerResponseCallback<UserBean>() {

        override fun onPageResult(resultList: List<UserBean>, firstPage: Boolean, fromBoot: Boolean, isEnd: Boolean) {
            super.onPageResult(resultList, firstPage, fromBoot, isEnd)
            isLoading = false
            users.postValue(Resource.success(resultList, !isEnd, firstPage, fromBoot))
        }

        // A null error clears isLoading but posts nothing.
        override fun handleResponseFailure(error: ResponseBean?) {
            super.handleResponseFailure(error)
            isLoading = false
            error?.let { users.postValue(Resource.error(it.msg)) }
        }
    }


    fun searchUsers(query: String?) {
        if (query != null) {
            keyword = query.trim { it <= ' ' }
            callback.resetPaging(true)
            if (keyword!!.isEmpty()) return
        } else if (TextUtils.isEmpty(keyword)) return
        users.postValue(Resource.empty<List<UserBean>>())
        if (!isLoading) {
            requestUsers(keyword!!)
        }
    }

    private fun requestUsers(trim: String) {
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            isLoading = true
            // searchUser takes the page size before the cursor, the reverse of the order in the
            // topic request.
            userRepository.searchUser(trim, pageSize.toString(), callback.nextCursor, callback)
        } else {
            users.postValue(Resource.networkError<List<UserBean>>(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }


}
