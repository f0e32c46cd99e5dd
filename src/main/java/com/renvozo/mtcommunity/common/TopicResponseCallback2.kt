/*
 * Pager callback that applies topic pages to a `TopicPresenter` on its main handler. A page result
 * is posted twice, through `dispatchLoaded` and then `applyLoaded`, so the list changes two
 * messages later on the main loop. `applyLoaded` clears `topicList` for a clean list, appends
 * non-empty pages, clears `isLoading`, then notifies the presenter callback. Failures show a
 * toast, call `onResponseFailure` and clear `isLoading`.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils

import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

import utils.NetworkUtils
import toast.ToastUtil

class TopicResponseCallback2 internal constructor(private val presenter: TopicPresenter) : PagerResponseCallback<TopicBean>() {

    override fun onPageResult(dataList: List<TopicBean>?, cleanList: Boolean, hasMore: Boolean, fromCache: Boolean) {
        super.onPageResult(dataList, cleanList, hasMore, fromCache)
        TopicPresenter.mainHandler.post { dispatchLoaded(cleanList, presenter, dataList, hasMore, fromCache) }
    }

    override fun handleResponseFailure(response: ResponseBean) {
        super.handleResponseFailure(response)
        TopicPresenter.mainHandler.post { notifyFailure(response, presenter) }
    }

    private companion object {
        private fun notifyFailure(response: ResponseBean, presenter: TopicPresenter) {
            val errMsg = response.msg
            // The server message is shown when present; otherwise the network string appears only
            // when there is no connectivity.
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showShortToast(errMsg)
            } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            presenter.callback?.onResponseFailure(response)
            presenter.isLoading = false
        }

        private fun dispatchLoaded(restart: Boolean, presenter: TopicPresenter, dataList: List<TopicBean>?, hasMore: Boolean, fromCache: Boolean) {
            // The second post queues `applyLoaded` behind any messages already waiting on the main
            // looper.
            TopicPresenter.mainHandler.post { applyLoaded(restart, presenter, dataList, hasMore, fromCache) }
        }

        private fun applyLoaded(restart: Boolean, presenter: TopicPresenter, dataList: List<TopicBean>?, hasMore: Boolean, fromCache: Boolean) {
            if (restart) {
                presenter.topicList.clear()
            }
            // A null or empty page leaves `topicList` unchanged (after any clear), but the
            // callback below still receives the original `dataList`.
            if (dataList?.isNotEmpty() == true) {
                presenter.topicList.addAll(dataList)
            }
            presenter.isLoading = false
            // `fromCache` is passed in the `dropList` position of `onListLoaded`.
            presenter.callback?.onListLoaded(dataList, restart, hasMore, fromCache)
        }
    }
}
