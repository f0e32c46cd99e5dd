package highlight

import android.text.TextUtils

/**
 * Marks the characters of a search result that occur in the typed keyword, as HTML for
 * Html.fromHtml.
 */
object KeywordHighlighter {

    private const val HIGHLIGHT_COLOR = "#fb4865"

    @JvmStatic
    fun highlight(text: String?, keywordChars: List<String>): String {
        if (text.isNullOrEmpty()) return ""
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val end = text.offsetByCodePoints(i, 1)
            val c = text.substring(i, end)
            val encoded = TextUtils.htmlEncode(c)
            if (keywordChars.any { it.equals(c, ignoreCase = true) }) {
                out.append("<font color=\"").append(HIGHLIGHT_COLOR).append("\">").append(encoded).append("</font>")
            } else {
                out.append(encoded)
            }
            i = end
        }
        return out.toString()
    }
}
