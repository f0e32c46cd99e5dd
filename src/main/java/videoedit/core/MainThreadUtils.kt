/*
 * Compares the current thread with the main looper's thread, and runs or posts work through one
 * Handler bound to the main looper, created on first use.
 */
package videoedit.core

import android.os.Handler
import android.os.Looper
import com.renvozo.pug.core.PugLog

class MainThreadUtils {
    companion object {

        /**
         * Only records a log line when called off the main thread; it neither throws nor stops the
         * caller.
         */
        fun assertMainThread(methodName: String) {
            if (!isMainThread()) {
                PugLog.recordLevel4Format("ThreadUtil", "assertMainThread error with method $methodName")
            }
        }

        fun isMainThread(): Boolean {
            return Looper.getMainLooper().thread == Thread.currentThread()
        }

        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun getMainHandler(): Handler = handler

        /** Runs the action at once on the main thread, else posts it there. */
        fun runOnMainThread(action: () -> Unit) {
            if (isMainThread()) {
                action()
            } else {
                handler.post(action)
            }
        }
    }
}
