/*
 * Receives tag request results and forwards them to a `TagListManager`, posting user-facing work
 * onto the manager's main handler. On success, non-null data reaches `onItemLoaded` with `add`
 * false. On failure, `handleFailure` runs at once on the delivering thread, then the posted step
 * shows a toast, reports `onNetworkFailure` and clears `loading`.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils

import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

import utils.NetworkUtils
import toast.ToastUtil

/**
 * Tag 数据回调
 */
class TagResponseCallback internal constructor(private val presenter: TagListManager) : BaseResponseCallback<TagBean>() {

    override fun handleResponseSuccess(data: TagBean?, fromCache: Boolean) {
        super.handleResponseSuccess(data, fromCache)
        TagListManager.mainHandler.post { notifySuccess(data, presenter) }
    }

    override fun handleResponseFailure(response: ResponseBean) {
        super.handleResponseFailure(response)
        // This runs before the posted step, on whichever thread delivered the failure.
        presenter.handleFailure(response)
        TagListManager.mainHandler.post { notifyFailure(response, presenter) }
    }

    private companion object {

        private fun notifyFailure(response: ResponseBean, presenter: TagListManager) {
            val errMsg = response.msg
            // The server message wins when it is non-empty. Otherwise the network string is shown
            // only without connectivity, so a blank message on a working connection shows no
            // toast.
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showShortToast(errMsg)
            } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            if (presenter.callback != null) {
                presenter.callback!!.onNetworkFailure(response)
            }
            presenter.loading = false
        }

        private fun notifySuccess(data: TagBean?, presenter: TagListManager) {
            // Null data is dropped silently, and `loading` is not cleared on this path.
            if (data == null) {
                return
            }
            if (presenter.callback != null) {
                presenter.callback!!.onItemLoaded(data, false)
            }
        }
    }
}
