/*
 * Logs warnings under the FastDns tag only when isDebugEnabled is true; the flag starts false and
 * is set only internally.
 */
package com.renvozo.library.dns

import android.util.Log

object DnsLogger {
    var isDebugEnabled: Boolean = false
        private set // 只允许内部修改，外部只读

    /**
     * 记录警告日志
     */
    fun logWarning(msg: String) {
        if (isDebugEnabled) {
            Log.w("FastDns", msg)
        }
    }
}
