package com.renvozo.community.util

abstract class ListHttpCallback<T> : AbsHttpCallback<T>(isList = true) {
    /**
     * AbsHttpCallback never calls onSuccess for list responses. Being final, subclasses cannot
     * rely on it.
     */
    final override fun onSuccess(result: T) {
        // do nothing
    }
}
