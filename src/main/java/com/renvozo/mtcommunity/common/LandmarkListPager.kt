/*
 * Pages a landmark list for a target id through UserApi. Results accumulate in landmarks, and each
 * page is reported to a Callback2. dispatchRequest sends the stored cursor, the targetId and the
 * callback's next cursor. The PagerResponseCallback posts each result to the handler from
 * obtainHandler, and a reset clears the list before the new page is appended. Failures show a
 * toast and call onFailure; both the success and failure paths clear isLoading.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils
import api.requests.UserApi
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import toast.ToastUtil

/**
 * The constructor is private, so Factory.create is the only way to build an instance.
 */
class LandmarkListPager private constructor(cursor: Long, private val targetId: Long, private val callback2: Callback2) : BaseFeedPresenter() {
    private var repository: UserApi
    private val responseCallback: PagerResponseCallback<SimpleLandmarkBean?>
    val landmarks: ArrayList<SimpleLandmarkBean?>

    companion object Factory {
        fun create(cursor: Long, targetId: Long, callback: Callback2): LandmarkListPager {
            return LandmarkListPager(cursor, targetId, callback)
        }
    }

    interface Callback2 {
        fun onSuccess(list: List<SimpleLandmarkBean?>?, reset: Boolean, firstPage: Boolean, endReached: Boolean)

        fun onFailure(response: ResponseBean?)
    }

    init {
        this.cursor = cursor
        landmarks = ArrayList()
        repository = UserApi()
        // Also assigned to the inherited callback at the end of init.
        responseCallback = object : PagerResponseCallback<SimpleLandmarkBean?>() {
            override fun onPageResult(
                list: List<SimpleLandmarkBean?>?,
                reset: Boolean,
                firstPage: Boolean,
                endReached: Boolean
            ) {
                isRefreshed = true
                val handler = obtainHandler()
                // Posting keeps the list changes and the Callback2 calls on the handler's thread.
                // isLoading is cleared only after the caller has seen the page.
                handler.post {
                    // Example: with 5 landmarks held and 10 arriving, a reset leaves 10, while an
                    // append leaves 15.
                    if (reset) {
                        landmarks.clear()
                    }
                    list?.let { landmarks.addAll(it) }
                    callback2.onSuccess(list, reset, firstPage, endReached)
                    isLoading = false
                }

            }

            override fun handleResponseFailure(response: ResponseBean) {
                val handler = obtainHandler()
                handler.post {
                    val msg = response.msg
                    // A server message takes precedence over the network-error string. If neither
                    // applies, no toast is shown, but onFailure is still called.
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.showShortToast(msg)
                    } else if (response.isNetworkError) {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    }
                    callback2.onFailure(response)
                    isLoading = false
                }


            }

        }
        callback = responseCallback
    }

    override fun loadData() {
    }

     override fun dispatchRequest(refresh: Boolean, type: Int) {
        repository.loadLandmarkList(
            cursor,
            targetId,
            responseCallback.nextCursor,
            responseCallback
        )
    }

    /**
     * Becomes true once at least one landmark has been received.
     */
    override fun canLoadMore(): Boolean {
        return landmarks.isNotEmpty()
    }


    /**
     * True only when a page after the first reports the end. A first page that is also the last
     * page does not block.
     */
    override fun isBlocked(): Boolean {
        return !responseCallback.isFirstPage && responseCallback.isEndReached
    }


}
