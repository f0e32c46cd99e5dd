/*
 * Writes private-album logs through PugLog, with every tag prefixed by "private_album_log:".
 * Output is gated by the config override flag. Debug and warning messages are built only when
 * logging is on, and the caller's file:line is appended to them.
 */
package app.net.params

import com.renvozo.common.AppConfigDialog
import com.renvozo.pug.core.PugLog
import function.NoArgFunction

/**
 * 记录私密库的日志
 */
object MelveBexLog {

    /**
     * Read once when the object is first used, so later changes to the flag are not seen.
     */
    private val logEnabled = AppConfigDialog.configOverrideEnabled

    fun logDebug(tag: String, log: NoArgFunction<String>) {
        if (logEnabled) {
            PugLog.recordLevel1Format(
                "private_album_log:" + tag,
                appendCaller(log.invoke())
            )
        }
    }

    fun logWarning(tag: String, log: NoArgFunction<String>) {
        if (logEnabled) {
            PugLog.recordLevel4Format(
                "private_album_log:" + tag,
                appendCaller(log.invoke())
            )
        }
    }

    fun logError(tag: String, t: Throwable) {
        if (logEnabled) {
            PugLog.recordLevel4Format(
                "private_album_log:" + tag,
                "", t
            )
        }
    }

    private fun appendCaller(log: String): String {
        return log + " (" + getCallerLocation(3) + ")"
    }

    private fun getCallerLocation(index: Int): String {
        // Frame 0 is getCallerLocation, frame 1 is appendCaller and frame 2 is logDebug or
        // logWarning, so index 3 is the code that called the logger.
        val elements = Throwable().stackTrace
        return if (elements.size > index) {
            elements[index].fileName + ":" + elements[index].lineNumber
        } else ""
    }
}
