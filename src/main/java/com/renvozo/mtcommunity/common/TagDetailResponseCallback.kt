package com.renvozo.mtcommunity.common

import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * Receives one tag's details for a TagListManager and hands them, or the failure, to the
 * manager's callback on the main thread. Loading is cleared either way.
 */
class TagDetailResponseCallback internal constructor(private val manager: TagListManager) :
    BaseResponseCallback<TagBean>() {

    override fun handleResponseSuccess(result: TagBean?, hasCache: Boolean) {
        super.handleResponseSuccess(result, hasCache)
        TagListManager.mainHandler.post {
            manager.loading = false
            manager.callback?.onItemLoaded(result, false)
        }
    }

    override fun handleResponseFailure(reason: ResponseBean) {
        super.handleResponseFailure(reason)
        TagListManager.mainHandler.post {
            manager.loading = false
            manager.handleFailure(reason)
            manager.callback?.onResponseFailure(reason)
        }
    }
}
