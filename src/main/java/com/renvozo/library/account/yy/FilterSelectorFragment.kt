package com.renvozo.library.account.yy

/**
 * This app's project settings for the YY SDK, from the manifest: the source number (text that
 * is not a number counts as 0) and the app key. The SDK takes source and sourceSuffix.
 */
class FilterSelectorFragment(sourceText: String?, val appKey: String) {
    val source: Int = sourceText?.toIntOrNull() ?: 0
    val sourceSuffix: Int = -1
}
