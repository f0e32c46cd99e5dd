/*
 * Fetches the hot-search ad data over the network and publishes its state as Resource values. load
 * posts a loading state first and starts a request only if none is in flight; the loading flag is
 * set before the request and cleared in both callback paths. Success posts the data after filling
 * its reporting fields, and failure posts the response message as an error.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.HotSearchAdBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import api.requests.CommonApi
import utils.NetworkUtils

class HotSearchAdRepertory(private val mHotSearchAdBean: MediatorLiveData<Resource<HotSearchAdBean>>) {
    private var loading: Boolean = false
    private val loader = CommonApi()
    private val callback = object : BaseResponseCallback<HotSearchAdBean>() {
        override fun handleResponseSuccess(data: HotSearchAdBean?, fromCache: Boolean) {
            super.handleResponseSuccess(data, fromCache)
            loading = false
            // Fills the report fields for this page; skipped when the data or its report is null.
            if (data?.report != null) {
                data.report.page_id = "mt_search"
                data.report.ad_load_type = "realtime"
                data.report.page_type = "1"
            }
            // The second argument is the inverse of fromCache, so it is true for a reply that did
            // not come from cache.
            mHotSearchAdBean.postValue(Resource.success(data, !fromCache))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // With a null bean nothing is posted, and observers keep the loading state posted by
            // load.
            if (bean != null) {
                mHotSearchAdBean.postValue(Resource.error(bean.msg))
            }
        }
    }

    fun load() {
        // Loading is posted even while a request is running; the result then comes from that
        // running request.
        mHotSearchAdBean.postValue(Resource.loading())
        if (!loading) {
            fetch()
        }
    }

    private fun fetch() {
        if (NetworkUtils.isConnected(BaseApplication.getApplication())) {
            loading = true
            loader.getAdIcon(callback)
        } else {
            // Offline, the loading flag is left false, so a later load tries the request again.
            mHotSearchAdBean.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
