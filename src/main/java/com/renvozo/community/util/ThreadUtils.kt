/*
 * Runs a block on the main thread: right away when already on it, otherwise posted to the main
 * Looper and run after this returns.
 */
@file:JvmName("ThreadUtils")

package com.renvozo.community.util

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

fun runOnMainThread(run: () -> Unit) {
  if (Thread.currentThread() == Looper.getMainLooper().thread) {
    run()
  } else {
    mainHandler.post { run() }
  }
}
