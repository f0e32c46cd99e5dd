/*
 * Exposes a flag saying whether external storage is mounted read-write or read-only, computed once
 * on first access so later state changes go unseen.
 */
package com.renvozo.library.util

import android.os.Environment

/**
 * DeviceParams的辅助类
 */
object DeviceParamsHelper {

    /**
     * 判断外部存储是否可读.【只会在首次访问的时候计算一次】
     */
    @JvmStatic
    val isStorageReadable: Boolean by lazy {
        val state = Environment.getExternalStorageState()
        (Environment.MEDIA_MOUNTED == state ||
                Environment.MEDIA_MOUNTED_READ_ONLY == state)
    }

}
