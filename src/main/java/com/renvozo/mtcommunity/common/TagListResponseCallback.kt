/*
 * Paged response handler that feeds results into a TagListManager. Each page or failure goes to
 * the superclass first, then moves onto the manager's main-thread handler. Pages are posted twice,
 * once in onPageResult and again in scheduleTagUpdate. applyTagUpdate therefore runs on a later
 * looper turn, where it updates the manager's tags, loading flag and presenter callback.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import toast.ToastUtil
import utils.NetworkUtils

class TagListResponseCallback internal constructor(tagListManager: TagListManager) :
    PagerResponseCallback<TagBean>() {


    internal var manager: TagListManager

    private fun showFailure(responseBean: ResponseBean, manager: TagListManager) {
        val msg = responseBean.msg
        // A server message is shown first. The network-error toast appears only when the message
        // is empty and no network is available.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showShortToast(msg)
        } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
        if (manager.callback != null) {
            manager.callback!!.onResponseFailure(responseBean)
        }
        // loading is cleared whatever the toast outcome.
        manager.loading = false
    }

    private fun scheduleTagUpdate(
        isFirstPage: Boolean,
        manager: TagListManager,
        list: List<TagBean>?,
        hasMore: Boolean,
        dataChanged: Boolean
    ) {
        TagListManager.mainHandler.post {
            applyTagUpdate(isFirstPage, manager, list, hasMore, dataChanged)
        }
    }

    private fun applyTagUpdate(
        isFirstPage: Boolean,
        manager: TagListManager,
        list: List<TagBean>?,
        hasMore: Boolean,
        dataChanged: Boolean
    ) {
        if (isFirstPage) {
            manager.tags.clear()
        }
        // Null or empty pages add nothing, but a first page still clears the list, so an empty
        // first page empties tags.
        if (list != null && !list.isEmpty()) {
            manager.tags.addAll(list)
        }
        // loading is already false when onListLoaded runs.
        manager.loading = false
        if (manager.callback != null) {
            manager.callback!!.onListLoaded(list, isFirstPage, hasMore, dataChanged)
        }
    }

    init {
        this.manager = tagListManager
    }

    public override fun onPageResult(
        list: List<TagBean>?,
        isFirstPage: Boolean,
        hasMore: Boolean,
        dataChanged: Boolean
    ) {
        // The superclass runs first, on the calling thread, before any main-thread work.
        super.onPageResult(list, isFirstPage, hasMore, dataChanged)
        TagListManager.mainHandler.post {
            scheduleTagUpdate(isFirstPage, manager, list, hasMore, dataChanged)
        }
    }

    public override fun handleResponseFailure(responseBean: ResponseBean) {
        super.handleResponseFailure(responseBean)
        TagListManager.mainHandler.post { showFailure(responseBean, manager) }
    }
}
