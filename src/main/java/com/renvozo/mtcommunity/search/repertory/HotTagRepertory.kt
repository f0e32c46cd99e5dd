/*
 * Fetches the hot tag list and publishes it as Resource values. load posts a loading state, checks
 * the connection, then starts a request unless one is in flight, setting the loading flag after
 * starting it. The callback clears the flag, marks the tags with type 1 and posts them, or posts
 * an error when the failure has a message.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import api.requests.TagApi
import utils.NetworkUtils

class HotTagRepertory(val mHotTags: MediatorLiveData<Resource<List<TagBean>>>) {
    private var loading = false
    private val callback = object : BaseResponseCallback<TagBean>() {
        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // A failure with a null bean or an empty message posts nothing, so observers stay on
            // the loading state.
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                mHotTags.postValue(Resource.error(bean.msg))
            }
        }

        override fun handleResponseList(data: MutableList<TagBean>?, fromCache: Boolean) {
            super.handleResponseList(data, fromCache)
            loading = false
            // Type 1 marks these tags; HistoryTagRepertory marks its tags with 2.
            StatisticsTagBean.setTagsFromType(data, 1)
            // The second argument is always true here, whether the list came from cache or not.
            mHotTags.postValue(Resource.success(data, true))
        }
    }
    private val loader = TagApi()

    fun load() {
        mHotTags.postValue(Resource.loading())
        // The connection is checked before the in-flight flag, so offline a network error is
        // posted even while a request is running.
        if (NetworkUtils.isConnected(BaseApplication.getApplication())) {
            if (!loading) {
                loader.loadHotTags(callback)
                loading = true
            }
        } else {
            mHotTags.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
