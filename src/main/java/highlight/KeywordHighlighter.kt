package highlight

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import com.renvozo.community.bean.LocationBean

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

    /** The place's name with each occurrence of the keyword (any case) drawn in the given colour. */
    @JvmStatic
    fun highlightKeyword(location: LocationBean, keyword: String, color: Int): CharSequence {
        val name = location.name
        val text = SpannableString(name)
        if (keyword.isEmpty()) return text
        var from = name.indexOf(keyword, ignoreCase = true)
        while (from >= 0) {
            text.setSpan(ForegroundColorSpan(color), from, from + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            from = name.indexOf(keyword, from + keyword.length, ignoreCase = true)
        }
        return text
    }
}
