/*
 * Fetches the hot topic list and publishes it as Resource values. load posts a loading state,
 * checks the connection, then starts a request unless one is in flight, setting the loading flag
 * after starting it. The callback clears the flag and posts either the list or an error message.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import api.requests.TopicApi
import utils.NetworkUtils

class HotTopicRepertory(val mHotTopics: MediatorLiveData<Resource<List<TopicBean>>>) {
    private var loading = false
    private val loader = TopicApi()
    private val callback = object : BaseResponseCallback<TopicBean>() {
        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // A null bean or an empty message posts nothing, so observers keep the loading state.
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                mHotTopics.postValue(Resource.error(bean.msg))
            }
        }

        override fun handleResponseList(data: MutableList<TopicBean>?, fromCache: Boolean) {
            super.handleResponseList(data, fromCache)
            loading = false
            // The second argument is always true, whether the list came from cache or not.
            mHotTopics.postValue(Resource.success(data, true))
        }
    }

    fun load() {
        mHotTopics.postValue(Resource.loading())
        // Connectivity is checked before the in-flight flag, so offline a network error is posted
        // even during a request.
        if (NetworkUtils.isConnected(BaseApplication.getApplication())) {
            if (!loading) {
                loader.loadHotTopics(callback)
                loading = true
            }
        } else {
            mHotTopics.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
