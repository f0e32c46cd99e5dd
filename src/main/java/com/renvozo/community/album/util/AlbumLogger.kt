/*
 * Writes Android log lines when AlbumFacade.isDebug() was true at object initialization, with a
 * fixed prefix added to the caller's tag. Each message comes from a lambda that runs only while
 * logging is on. The calling file and line are appended from a fresh stack trace.
 */
package com.renvozo.community.album.util

import android.util.Log
import album.share.AlbumFacade
import function.NoArgFunction

/*
 * @Description 保险箱日志Logger
 */
internal object AlbumLogger {

    /**
     * Read once, when the object initializes; later changes to the debug flag have no effect.
     */
    private val isEnabled = AlbumFacade.isDebug()

    private const val TAG_PREFIX = "private_album_log:"

    private fun appendCallerLocation(msg: String): String {
        return "$msg (${getCallerLocation(3)})"
    }

    /**
     * Index 3 skips getCallerLocation, appendCallerLocation and the public log method to reach
     * their caller; a shorter stack gives an empty location.
     */
    private fun getCallerLocation(index: Int): String {
        val elements = Throwable().stackTrace
        return if (elements.size > index)
            "${elements[index].fileName}:${elements[index].lineNumber}"
        else
            ""
    }

    fun logInfo(TAG: String, log: NoArgFunction<String>) {
        if (isEnabled) {
            Log.i(TAG_PREFIX + TAG, appendCallerLocation(log.invoke()))
        }
    }

    fun logDebug(TAG: String, log: NoArgFunction<String>) {
        if (isEnabled) {
            Log.d(TAG_PREFIX + TAG, appendCallerLocation(log.invoke()))
        }
    }

    fun logError(TAG: String, log: NoArgFunction<String>) {
        if (isEnabled) {
            Log.e(TAG_PREFIX + TAG, appendCallerLocation(log.invoke()))
        }
    }

    fun logVerbose(TAG: String, log: NoArgFunction<String>) {
        if (isEnabled) {
            Log.v(TAG_PREFIX + TAG, appendCallerLocation(log.invoke()))
        }
    }

    fun logException(TAG: String, t: Throwable) {
        if (isEnabled) {
            // Exceptions get an empty message and no caller location; the throwable's own trace
            // carries the detail.
            Log.e(TAG_PREFIX + TAG, "", t)
        }
    }
}
