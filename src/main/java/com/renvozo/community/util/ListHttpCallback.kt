package com.renvozo.community.util

abstract class ListHttpCallback<T> : AbsHttpCallback<T>(isList = true) {
    /**
     * AbsHttpCallback hands list responses to onListSuccess, never to onSuccess.
     */
    final override fun onSuccess(result: T) {
        // do nothing
    }

    /** One page of items, and the cursor of the next page while more follow. */
    abstract fun onListSuccess(list: List<T>, nextCursor: String?)
}
