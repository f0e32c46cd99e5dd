/*
 * Provides the hashtag pattern and builds LinkSpan highlights drawn in one fixed color, plus a
 * page size chosen from an id.
 */
package text.highlight

import android.graphics.Color
import java.util.regex.Pattern
import linktext.LinkRange
import link.LinkSpan

object HighlightFormatter {
    /**
     * Exposes the private hashtag pattern. A match is #...# with no # inside and at least one
     * non-space character, so "#city walk#" matches but "# #" does not.
     */
    val pattern: Pattern
        get() = hashtagPattern

    /**
     * Extracts valid tags form text string.
     *
     */
    private val hashtagPattern = Pattern.compile("#([^#]*[^#\\s]+[^#]*)#")

    private val highlighter = LinkSpan(hashtagPattern).apply {
        setTextColor(Color.parseColor("#FF6187C6"))
        setPressedTextColor(Color.parseColor("#FF6187C6"))
    }

    /**
     * Creates highlight with specified range.
     *
     * @return highlight span
     */
    fun createHighlight(text: String, start: Int, end: Int): LinkSpan {
        return LinkSpan(text).apply {
            setRange(LinkRange(start, end))
            setTextColor(Color.parseColor("#FF6187C6"))
            setPressedTextColor(Color.parseColor("#FF6187C6"))
        }
    }

    /**
     * 根据tempcoreid获取分页大小
     *
     * @param tempcoreid
     * @return 默认50，如果tempcoreid大于1544544000，则等于5
     */
    fun getPageSize(tempcoreid: Long): Int {
        // The comparison is strict, so exactly 1544544000 still gets 50.
        return if (tempcoreid > 1544544000) {
            5
        } else 50
    }
}
