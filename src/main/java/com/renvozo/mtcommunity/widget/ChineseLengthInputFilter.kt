/*
 * Caps typed text at a weighted length in which each character matched by the pattern counts two
 * and every other character counts one. filter weighs the part of dest that survives the edit plus
 * the incoming source, and when the total is over the limit it trims source to fit the room left.
 * createFilters wraps a single filter with a 600 limit.
 */
package com.renvozo.mtcommunity.widget

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Limits the input length, counting Chinese characters as two.
 */
class ChineseLengthInputFilter(private val maxLength: Int) : InputFilter {
    companion object {

        private const val CHINESE_PATTERN = "[\\u4e00-\\u9fa5]"

        fun createFilters(): Array<InputFilter> {
            return arrayOf(ChineseLengthInputFilter(600))
        }

        private fun isChineseChar(c: Char): Boolean {
            return c.toInt() in 19968..40869
        }
    }

    private val pattern = Pattern.compile(CHINESE_PATTERN)

    /**
     * Each find adds groupCount() + 1, and the pattern has no groups, so each match adds exactly
     * one.
     */
    private fun countMatches(s: String): Int {
        val results = pattern.matcher(s)
        var cnt = 0
        while (results.find()) {
            for (i in 0..results.groupCount()) cnt++
        }
        return cnt
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        // Counts dest, without the range being replaced, as length plus one extra per matched
        // character, so each such character weighs two.
        val destLen = dest.toString().removeRange(dstart, dend).let { it.length + countMatches(it) }
        val keep = source.toString().length + countMatches(source.toString()) + destLen
        if (keep > maxLength) {
            // Room left for the insertion; for example, with maxLength 600 and a weighted dest of
            // 598, real is 2.
            val real = maxLength - destLen
            if (real > 0) {
                var cnt = 0
                source.toString().forEachIndexed { index, c ->
                    if (index >= start) {
                        cnt += (if (isChineseChar(c)) 2 else 1)
                        // cnt == real + 1 means a two-weight character overshot by one, so the cut
                        // ends before it; with real 2 and source "中a" the first character reaches
                        // 2 and "中" is kept, while with real 1 it reaches 2 and nothing is kept.
                        if (cnt == real || cnt == real + 1) {
                            return source.subSequence(0, if (cnt == real) index + 1 else index)
                        }
                    }
                }
                return source.subSequence(0, 1)
            } else {
                // Returning "" rejects the whole insertion when dest already fills the limit.
                return ""
            }
        }
        return source
    }
}
