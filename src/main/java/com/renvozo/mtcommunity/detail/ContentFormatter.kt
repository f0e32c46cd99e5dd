/*
 * Returns null for empty text; otherwise each CRLF, CR or LF becomes one space.
 */
package com.renvozo.mtcommunity.detail

import android.text.TextUtils

object ContentFormatter {
    fun formatContent(content: String): String? =
        if (TextUtils.isEmpty(content)) null else Regex("\\r\\n|\\r|\\n").replace(content, " ")
}
