package com.renvozo.community.album.util

import response.PageData

/**
 * 列表请求回调：成功时交出一页的条目和下一页的游标
 */
abstract class FlaggedHttpCallback<T> : AbsHttpCallback<T>(listResponse = true) {

    /**
     * AbsHttpCallback hands a list response in as its page (PageData), which is split here into
     * its items and the cursor for onListSuccess.
     */
    @Suppress("UNCHECKED_CAST")
    final override fun onSuccess(value: T) {
        val page = value as PageData<T>
        onListSuccess(page.items.orEmpty(), page.nextCursor)
    }

    /** One page of items, and the cursor of the next page while more follow. */
    abstract fun onListSuccess(list: List<T>, nextCursor: String?)
}
