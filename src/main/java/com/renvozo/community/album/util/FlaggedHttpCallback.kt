package com.renvozo.community.album.util

/**
 * 成功回调为空实现的请求回调
 */
abstract class FlaggedHttpCallback<T> : AbsHttpCallback<T>(listResponse = true) {

    /**
     * Final and empty, so subclasses cannot react to the success value itself.
     */
    final override fun onSuccess(value: T) {
    }
}
