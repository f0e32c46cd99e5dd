/*
 * Sends album logs to android.util.Log only when the per-call flag is true, and prefixes every tag
 * with "private_album_log:". Messages arrive as a NoArgFunction, so the string is built only when
 * logging is enabled. All levels except logThrowable append the caller's file:line, read from a
 * fresh stack trace.
 */
package com.renvozo.community.album.base.util

import android.util.Log
import function.NoArgFunction

object AlbumLogger {
    private fun formatWithCallers(message: String): String =
        "$message (${getStackLocation(3)}) - (${getStackLocation(4)}) - (${getStackLocation(5)})"

    private fun formatWithCaller(message: String): String =
        "$message (${getStackLocation(3)})"

    /**
     * Frames count up from here: 0 is this method, 1 the format helper, 2 the public log method
     * and 3 its caller. Indexes 4 and 5 walk further up the stack, and adding any wrapper layer
     * shifts every index. A trace too short for the index gives an empty location.
     */
    private fun getStackLocation(index: Int): String {
        val stackTraceElements = Throwable().stackTrace
        return if (stackTraceElements.size <= index) ""
        else "${stackTraceElements[index].fileName}:${stackTraceElements[index].lineNumber}"
    }

    fun logDebug(enabled: Boolean, tag: String, log: NoArgFunction<String>){
        if(enabled) Log.d("private_album_log:$tag", formatWithCaller(log.invoke()))
    }

    fun logError(enabled: Boolean, tag: String, log: NoArgFunction<String>){
        if(enabled) Log.e("private_album_log:$tag", formatWithCaller(log.invoke()))
    }

    fun logThrowable(enabled: Boolean, tag: String, throwable: Throwable){
        if(enabled) Log.e("private_album_log:$tag", "", throwable)
    }

    fun logErrorWithCallers(enabled: Boolean, tag: String, log: NoArgFunction<String>){
        if(enabled) Log.e("private_album_log:$tag", formatWithCallers(log.invoke()))
    }

    fun logInfo(enabled: Boolean, tag: String, log: NoArgFunction<String>){
        if(enabled) Log.i("private_album_log:$tag", formatWithCaller(log.invoke()))
    }

    fun logVerbose(enabled: Boolean, tag: String, log: NoArgFunction<String>){
        if(enabled) Log.v("private_album_log:$tag", formatWithCaller(log.invoke()))
    }
}
