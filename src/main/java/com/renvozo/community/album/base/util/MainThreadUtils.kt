/*
 * Lets worker-thread code, such as the toast helpers, hand UI work to the main looper. Posted
 * blocks run later, so the work may not have finished when the call returns.
 */
package com.renvozo.community.album.base.util

import android.os.Handler
import android.os.Looper

/**
 * 保存与主线程绑定的Handler实例，用来切换到主线程
 */
val mainHandler = Handler(Looper.getMainLooper())

/**
 * 判断是不是主线程，如果是直接运行，否则通过主线程Handler运行
 */
fun runOnMainThread(run: () -> Unit) {
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        run.invoke()
    } else {
        mainHandler.post { run.invoke() }
    }
}
