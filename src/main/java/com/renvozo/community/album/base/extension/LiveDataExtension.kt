/*
 * Runs a block on the current LiveData value and assigns that value back, which notifies observers
 * again even when it is null; consumeValueIf first gates this on a predicate.
 */
package com.renvozo.community.album.base.extension

import androidx.lifecycle.MutableLiveData

object LiveDataExtension {

    fun <T> MutableLiveData<T>.consumeValue(block: (T) -> Unit): T? {
        value = value?.apply {
            block.invoke(this)
        }
        return value
    }

    fun <T> MutableLiveData<T>.consumeValueIf(predicate: (T?) -> Boolean, block: (T) -> Unit): T? {
        if (predicate.invoke(value)) {
            value = value?.apply { block.invoke(this) }
        }
        return value
    }

}
