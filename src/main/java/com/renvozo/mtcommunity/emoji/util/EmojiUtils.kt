/*
 * Turns emoji codes into text of the form "[[code]]", keeps a string's characters only within
 * fixed code ranges, and classifies emoji-related characters. The private instance is created
 * lazily, and creating it reads the emoji definitions from the R.xml.emoji resource in a single
 * pass. That pass fills two maps: parsed code-point lists to the code string, and group names to
 * their codes. EmojiImageSpan draws its drawable so that its top edge sits at the font ascent of
 * the line.
 */
package com.renvozo.mtcommunity.emoji.util

import android.content.res.XmlResourceParser
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ImageSpan
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import org.xmlpull.v1.XmlPullParser

class EmojiUtils private constructor() {

    /**
     * Maps the code points parsed from each code to the original string, e.g. "1f600" gives
     * [0x1F600] → "1f600".
     */
    private val emojiCodeMap = mutableMapOf<List<Int>, String>()
    /**
     * Holds, for each group name read from a <key> element, the codes of the <e> elements that
     * follow it; a group is stored when a </dict> closes.
     */
    private val emojiGroups = mutableMapOf<String, ArrayList<String>>()

    companion object {
        private val instance: EmojiUtils by lazy { EmojiUtils() }

        // Returns the wrapped code as a SpannableString with no spans attached, e.g. "1f600" →
        // "[[1f600]]".
        fun createSpan(code: String): SpannableString {
            val text = "[[$code]]"
            return SpannableString(text)
        }

        // Copies, in order, each char that isValidChar accepts; empty input is returned as it is.
        fun stripInvalidChars(source: String): String {
            if (TextUtils.isEmpty(source)) {
                return source
            }

            val count = source.length
            val out = StringBuilder(count)
            var i = 0
            while (i < count) {
                val c = source[i]
                if (isValidChar(c))
                    out.append(c)
                i++
            }
            return out.toString()
        }

        fun wrapCode(code: String): String = "[[$code]]"

        // A half of a surrogate pair (emoji outside the BMP), a joiner or variation selector, or a
        // symbol of the BMP's dingbat and miscellaneous-symbol blocks.
        fun isEmojiChar(c: Char) =
                Character.isSurrogate(c) || c.toInt() == 0x200D || c.toInt() == 0xFE0F
                        || c.toInt() in 0x2600..0x27BF

        // Accepts 0x0, tab, LF, CR, 0x20..0xD7FF and 0xE000..0xFFFD. A Char holds at most 0xFFFF,
        // so the last range never matches, and surrogate halves, 0xFFFE and 0xFFFF are rejected;
        // e.g. stripInvalidChars removes both halves of an emoji outside the BMP.
        fun isValidChar(c: Char) =
                (c.toInt() == 0x0 || c.toInt() == 0x9 || c.toInt() == 0xA || c.toInt() == 0xD
                        || c.toInt() >= 0x20 && c.toInt() <= 0xD7FF
                        || c.toInt() >= 0xE000 && c.toInt() <= 0xFFFD
                        || c.toInt() >= 0x10000 && c.toInt() <= 0x10FFFF)
    }

    /**
     * Parsing runs once, in the constructor, so both maps are filled before the instance can be
     * used.
     */
    init {
        loadEmojis()
    }

    /**
     * Walks the parser events until END_DOCUMENT. Any exception stops the walk and is printed, and
     * entries stored before it stay in place. The parser is closed in every case, and the code map
     * is returned.
     */
    private fun loadEmojis(): Map<List<Int>, String> {
        if (emojiCodeMap.isEmpty()) {
            var eventType: Int
            var group: ArrayList<String>?
            var groupName: String? = null
            var xpp: XmlResourceParser? = null
            try {
                xpp = BaseApplication.getApplication().resources.getXml(R.xml.emoji)
                eventType = xpp.eventType
                group = null
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (xpp.name == "key") {
                                // nextText reads the element's text and moves to its END_TAG, so
                                // the "e" check below does not match on this same event.
                                group = arrayListOf()
                                groupName = xpp.nextText()
                            }
                            if (xpp.name == "e") {
                                val emojiCode = xpp.nextText()
                                group?.add(emojiCode)
                                // hex code points, joined by '_' for multi-code emojis
                                val list = mutableListOf<Int>()
                                // A code longer than six chars is split on '_', e.g. "1f1e8_1f1f3"
                                // → [0x1F1E8, 0x1F1F3]. A shorter code parses as one hex number,
                                // and text that is not hex throws, which ends the whole parse.
                                if ((emojiCode?.length ?: 0) > 6) {
                                    val split = emojiCode.split("\\_".toRegex())
                                    split.dropLastWhile { it.isEmpty() }.forEach {
                                        list.add(it.toInt(16))
                                    }
                                } else {
                                    list.add(emojiCode.toInt(16))
                                }
                                emojiCodeMap.put(list, emojiCode)
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            // A later group with the same name replaces the earlier one in the
                            // map.
                            if (xpp.name == "dict" && groupName != null && group != null) {
                                emojiGroups.put(groupName, group)
                            }
                        }
                    }
                    eventType = xpp.next()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                xpp?.close()
            }
        }
        return emojiCodeMap
    }

    /**
     * Ignores the top and bottom bounds and offsets the drawable from the baseline y by the font
     * ascent; e.g. y = 100 with ascent -30 draws from 70.
     */
    class EmojiImageSpan(context: Drawable, source: String) : ImageSpan(context, source, ALIGN_BASELINE) {

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val drawable = drawable
            // save/restore keeps the translation from carrying over to later drawing on the shared
            // canvas.
            canvas.save()
            val fm = paint.fontMetricsInt
            canvas.translate(x, (y + fm.ascent).toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
