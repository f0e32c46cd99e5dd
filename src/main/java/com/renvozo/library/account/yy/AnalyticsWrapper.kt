package com.renvozo.library.account.yy

/**
 * Hears how a YY login ends.
 */
interface AnalyticsWrapper {
    fun onFail(e: Exception?)

    fun done()
}
