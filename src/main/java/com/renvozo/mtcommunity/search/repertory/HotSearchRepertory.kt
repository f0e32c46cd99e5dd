/*
 * Fetches the hot-search list and publishes its state as Resource values. load posts a loading
 * state and starts a request only when none is in flight; the loading flag is set before the
 * request and cleared in both callback paths. A page result is posted as success and a failure as
 * a failure message; without a connection a network error is posted instead.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.HotSearchBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.SearchApi
import utils.NetworkUtils

class HotSearchRepertory(private val mHotSearchBeans: MediatorLiveData<Resource<List<HotSearchBean>>>) {
    private var loading = false
    private val loader = SearchApi()
    private val callback = object : PagerResponseCallback<HotSearchBean>() {
        override fun onPageResult(data: List<HotSearchBean>, fromCache: Boolean, needReload: Boolean, reachedEnd: Boolean) {
            super.onPageResult(data, fromCache, needReload, reachedEnd)
            loading = false
            // The second argument is the inverse of reachedEnd, true while more pages remain;
            // fromCache and needReload pass through unchanged.
            mHotSearchBeans.postValue(Resource.success(data, !reachedEnd, fromCache, needReload))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // A null bean posts nothing, leaving observers on the loading state.
            if (bean != null) {
                mHotSearchBeans.postValue(Resource.failure(bean.msg))
            }
        }
    }

    fun load() {
        mHotSearchBeans.postValue(Resource.loading())
        // A call while a request is running posts loading but starts no second request.
        if (!loading) {
            fetch()
        }
    }

    private fun fetch() {
        if (NetworkUtils.isConnected(BaseApplication.getApplication())) {
            loading = true
            loader.loadHotSearch(callback)
        } else {
            // Offline, the loading flag stays false, so the next load retries.
            mHotSearchBeans.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
