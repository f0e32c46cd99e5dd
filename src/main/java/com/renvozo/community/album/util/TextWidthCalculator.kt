/*
 * Estimates a string's display width. Narrow characters count 1 and all others count 2, or 0.5 and
 * 1 when halfCount is set. Example: "ab中" gives 4, or 2 with halfCount.
 */
package com.renvozo.community.album.util

import java.util.regex.Pattern

object TextWidthCalculator {

    // 匹配 emoji 字符，每个匹配项宽度减 1
    private var emojiPattern =
        Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]")

    fun measureWidth(content: String?, halfCount: Boolean): Float {
        var width = 0f
        // A null string has width 0.
        if (content == null) return width
        for (i in 0 until content.length) {
            val c = content[i]
            // Narrow means printable ASCII, halfwidth forms or a newline. Any other character,
            // such as 'é' or a tab, counts as wide.
            if (isAsciiOrHalfwidth(c.code) && !isCjk(c.code) && !isLatinExtended(c.code) && !isKoreanChar(c.code)) {
                if (halfCount) {
                    width += 0.5f
                } else {
                    width += 1
                }
            } else {
                if (halfCount) {
                    width += 1
                } else {
                    width += 2
                }
            }
        }
        // A surrogate-pair emoji first counts 2 + 2 = 4, and this match brings it to 3, or 1 with
        // halfCount.
        val matcher = emojiPattern.matcher(content)
        while (matcher.find()) {
            width -= 1
        }
        return width
    }

    private fun isCjk(c: Int): Boolean {
        return '\u4e00'.code <= c && c < '\u9fbc'.code
    }

    private fun isLatinExtended(c: Int): Boolean {
        return '\u0800'.code <= c && c < '\u4e01'.code
    }

    private fun isKoreanChar(char: Int): Boolean {
        return '\u3130'.code <= char && char < '\u3190'.code
                || '\uac00'.code <= char && char < '\ud7a4'.code
    }

    private fun isAsciiOrHalfwidth(c: Int): Boolean {
        return ' '.code <= c && c < '\u0080'.code || '\uff61'.code <= c && c < '\uffa0'.code
                || '\n'.code == c
    }
}
