/*
 * Loads a paged list of landmarks for one landmark id. It first shows rows cached in the local
 * database, then replaces them with network pages. loadData reads the cache on a background
 * executor and posts it to the handler. dispatchRequest sends either a landmark-list or a
 * city-hot-list request, and both answers arrive in responseCallback. That callback posts to the
 * handler, updates landmarks and notifies the listener. isRefreshed, set by any network page,
 * stops a late cache post from overwriting network data.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils
import api.requests.UserApi
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import toast.ToastUtil
import java.util.ArrayList

/**
 * The constructor is private, so instances come only from create in the companion.
 */
class LandmarkListFragment private constructor(
    private var landmarkId: Long,
    private var listener: LandmarkListFragmentListener?
) : BaseFeedPresenter() {

    private val apiRequest = UserApi()

    private val responseCallback: PagerResponseCallback<LandmarkBean> = object :
        PagerResponseCallback<LandmarkBean>() {
        override fun onPageResult(
            list: MutableList<LandmarkBean>?,
            isFirstPage: Boolean,
            hasMore: Boolean,
            dataChanged: Boolean
        ) {
            // Set on the callback's thread before posting, so a cache post that runs afterwards
            // sees it and skips. A cache post that already ran is wiped when a first page clears
            // the list.
            isRefreshed = true
            obtainHandler().post {
                if (isFirstPage){
                    landmarks.clear()
                }
                if (list != null) {
                    landmarks.addAll(list)
                }
                if (listener != null) {
                    listener!!.onLoaded(list, isFirstPage, hasMore, dataChanged)
                }
                // isLoading is reset only inside the posted block, after the list and listener are
                // updated.
                isLoading = false
            }
        }

        override fun handleResponseFailure(responseBean: ResponseBean) {
            obtainHandler().post {
                val msg = responseBean.msg
                // A server message wins. The network-error toast shows only when the message is
                // empty and the error is a network error; otherwise no toast appears.
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showShortToast(msg)
                } else if (responseBean.isNetworkError) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                if (listener != null) {
                    listener!!.onFailure(responseBean)
                }
                isLoading = false
            }
        }
    }

    init {
        // Must stay below the responseCallback declaration, because initializers and init blocks
        // run top to bottom.
        callback = responseCallback
    }

    private val landmarks: MutableList<LandmarkBean> = ArrayList()

    fun getLandmarks(): MutableList<LandmarkBean>{
        return landmarks
    }

    private fun loadCachedLandmarks() {
        // Ids of zero or below skip the cache, so the listener hears only from network responses.
        if (landmarkId <= 0) {
            return
        }
        val list = CommunityDatabase.getInstance().queryLandmarks(landmarkId)
        // Nothing is posted when the cache is empty or no listener is attached.
        if (list == null || list.isEmpty() || listener == null) {
            return
        }
        obtainHandler().post {
            if (isRefreshed) {
                return@post
            }

            landmarks.clear()
            landmarks.addAll(list)
            if (listener != null) {
                // Cached rows are reported as a first page with no more pages, and the last flag,
                // which the listener calls isCache, is true.
                listener!!.onLoaded(list, true, false, true)
            }
        }
    }

    override fun loadData() {
        BackgroundExecutor.execute { loadCachedLandmarks() }
    }

    override fun dispatchRequest(isRefresh: Boolean, requestCode: Int) {
        // A positive cursor selects the landmark list, with the cursor passed first. Otherwise the
        // city hot list is requested with a null second argument. Both requests page with
        // responseCallback.nextCursor.
        if (cursor > 0) {
            apiRequest.loadLandmarkList(
                cursor,
                landmarkId,
                responseCallback.nextCursor,
                responseCallback
            )
        } else {
            apiRequest.loadCityHotList(
                landmarkId,
                null,
                responseCallback.nextCursor,
                responseCallback
            )
        }
    }

    override fun canLoadMore(): Boolean {
        // Paging continues only after at least one landmark has been loaded, from cache or
        // network.
        return !landmarks.isEmpty()
    }

    override fun isBlocked(): Boolean {
        // A first page never blocks. Later pages block once the callback reports the end.
        return !responseCallback.isFirstPage && responseCallback.isEndReached()
    }



    interface LandmarkListFragmentListener {
        fun onLoaded(list: List<LandmarkBean>?, isFirstPage: Boolean, hasMore: Boolean,
                     isCache: Boolean)

        fun onFailure(result: ResponseBean)
    }

    companion object LandmarkListFragmentFactory {
        fun create(landmarkId: Long, callback: LandmarkListFragmentListener): LandmarkListFragment {
            return LandmarkListFragment(landmarkId, callback)
        }
    }

}
