/*
 * Owns the liked-feed repository and turns its callbacks into LiveData for UserLikesFragment.
 * Loaded pages go to pagerLiveData and server responses go to responseLiveData. Both use
 * postValue, so callbacks on any thread reach observers on the main thread.
 */
package com.renvozo.mtcommunity.usermain.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.PagerRespBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean

class UserLikesViewModel : ViewModel(), FeedPresenter.DataCallback {

    val feedRepository = FeedPresenter.FACTORY.createSimpleFeeds(this)

    val responseLiveData = MutableLiveData<ResponseBean>()

    val pagerLiveData = MutableLiveData<PagerRespBean<FeedBean>>()

    override fun onDataLoaded(dataList: List<FeedBean>?, loadMore: Boolean, isRefresh: Boolean, isFromDb: Boolean, isRefreshSuccess: Boolean) {
        // A null list becomes an empty one, so observers never receive null data.
        pagerLiveData.postValue(PagerRespBean(loadMore, isRefresh, dataList ?: mutableListOf()))
    }

    override fun onResponse(responseBean: ResponseBean?) {
        responseLiveData.postValue(responseBean)
    }

    fun refreshFeed() {
        feedRepository.reset()
        feedRepository.refresh(false)
    }

    /**
     * Differs from refreshFeed only in skipping reset().
     */
    fun loadMore() {
        feedRepository.refresh(false)
    }

    fun setTraceId(traceId: String) {
        feedRepository.setTraceId(traceId)
    }

}
