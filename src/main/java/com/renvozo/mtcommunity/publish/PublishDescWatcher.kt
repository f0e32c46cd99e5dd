/*
 * Watches the post description box: on each edit it opens a friend picker or topic search when '@'
 * or '#' is typed, keeps line breaks in pairs, reports the remaining character allowance, and
 * re-applies topic and mention highlighting. Every change the watcher makes to the editable itself
 * is wrapped in suppressWatch, so the onTextChanged call that change triggers returns at once.
 * hasSpans carries over between calls whether the last highlight pass produced the whole-text
 * plain span. Both launches cast the EditText's context to Activity, so the box must sit in an
 * Activity.
 */
package com.renvozo.mtcommunity.publish

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.adapters.TextViewBindingAdapter
import com.renvozo.library.uxkit.util.codingUtil.TextLengthUtil
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.privatechat.activity.PickFriendActivity
import com.renvozo.mtcommunity.search.activity.CommunityTopicSearchActivity
import com.renvozo.pug.core.PugLog
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import text.highlight.HighlightFormatter
import kotlin.math.min

/**
 * 描述区域文本变化监听
 */
open class PublishDescWatcher(private val mDescEt: EditText, private val requestCode: Int, private val friendCode: Int) : TextWatcher, TextViewBindingAdapter.OnTextChanged{
    /**
     * True after highlight returned a whole-text LinkSpan for text with no topic or mention; it is
     * passed back in so that span is not built again until a topic or mention appears.
     */
    private var hasSpans = false
    /**
     * Set around each programmatic change to the editable so the nested onTextChanged returns
     * early instead of formatting and highlighting again.
     */
    private var suppressWatch = false

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        if (suppressWatch) {
            return
        }
        PugLog.recordLevel1("CommunityTextWatcher", "onTextChanged() called with: s = [${s}], start = [${start}], before = [${before}], count = [${count}]")
        var text = s.toString()
        // Empty text skips formatting, counting and highlighting, so showWordCount is not called
        // when the box is cleared.
        if (s.isNotEmpty()) {
            val atEditTextHelper = AtEditTextHelper.Companion
            if (atEditTextHelper.isAtTyped(text, start, before, count)) {
                openPickFriend()
            } else if (atEditTextHelper.isSharpTyped(text, start, before, count)) {
                CommunityTopicSearchActivity.startCommunityTopicSearchActivity(mDescEt.context as Activity, requestCode)
            }

            // A formatting failure is only printed; counting and highlighting still run.
            try {
                formatInsertedNewlines(s, start, count)
                // 格式化后编辑框中的内容可能比 s 更长，需要重新取一遍
                val newText = mDescEt.editableText
                if (newText.length > text.length) {
                    text = newText.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Adding 0.5 before truncating rounds to the nearest whole number, e.g. 249.5 becomes
            // 250 and shows the counter.
            val length = ((TextLengthUtil.getLength(text, true) + 0.5).toInt())
            var allowWords = 300 - length

            // The first two branches do the same thing, so the counter text shows from 250 up (250
            // shows "50", 310 shows "-10") and is blank below, while the numeric allowance is
            // always passed.
            if (length > 300) {
                showWordCount("${allowWords}", allowWords)
            } else if (length >= 250) {
                showWordCount("${allowWords}", allowWords)
            } else {
                showWordCount("", allowWords)
            }


            highlightAndRestoreSelection(s)
        }
    }

    /**
     * Highlighting rewrites the editable and can move the cursor, so the cursor is saved first and
     * restored afterwards, clamped to the text length.
     */
    private fun highlightAndRestoreSelection(s: CharSequence) {
        suppressWatch = true
        val selectionStart = mDescEt.selectionStart
        val highlightTextIsSpan = highlight(mDescEt, s, hasSpans)
        hasSpans = highlightTextIsSpan
        mDescEt.setSelection(min(selectionStart, s.length))
        suppressWatch = false
    }

    /**
     * A deletion that leaves an odd run of newlines before the cursor removes one more, Enter
     * inserts two newlines, and pasted text gets lone newlines doubled and runs of three or more
     * cut to two.
     */
    private fun formatInsertedNewlines(s: CharSequence, start: Int, count: Int) {
        if (count == 0) {
            // E.g. deleting the last newline of "ab\n\n" leaves "ab\n" with start 3; one newline
            // ends at index 2, which is odd, so it is removed too, giving "ab".
            if (countTrailingNewlines(s.toString(), start - 1) % 2 == 1) {
                suppressWatch = true
                mDescEt.editableText.replace(start - 1, start, "")
                suppressWatch = false
            }
            return
        }
        var newStr = s.subSequence(start, start + count)
        if (count == 1) {
            if (newStr[0] == '\n') {
                newStr = "$newStr\n"
            }
        } else {
            // In a multi-character insert, a leading newline with no newline before it and none as
            // the next inserted character gets a partner prepended; otherwise a lone trailing
            // newline gets one appended.
            if (newStr[0] == '\n' &&
                    (start - 1 < 0 || s[start - 1] != '\n') &&
                    (start + 1 >= s.length || s[start + 1] != '\n')) {
                newStr = "\n$newStr"
            } else if (newStr[count - 1] == '\n' &&
                    (start + count - 2 < 0 || s[start + count - 2] != '\n') &&
                    (start + count >= s.length || s[start + count] != '\n')) {
                newStr = "$newStr\n"
            }
        }
        // Each replacement yields two newlines, so runs of three or more become two and a single
        // newline between two other characters becomes two, e.g. pasted "a\nb" becomes "a\n\nb".
        val closure = newStr.toString().replace("\\n{3,}".toRegex(), "\\\n\\\n")
                .replace("([^\\n])(\\n)([^\\n])".toRegex(), "$1\\\n\\\n$3")
        suppressWatch = true
        mDescEt.editableText.replace(start, start + count, closure)
        suppressWatch = false
    }

    /**
     * Counts newlines walking back from index end; returns 0 when end is negative or text[end] is
     * not a newline.
     */
    private fun countTrailingNewlines(text: String, end: Int): Int {
        var count = 0
        var i = end
        while (i >= 0) {
            if (text[i] != '\n') break
            count++
            i--
        }
        return count
    }

    /**
     * The base version throws, so the watcher only works through a subclass that overrides this.
     */
    protected open fun showWordCount(text: String, intValue: Int) {
        throw  NullPointerException()
    }

    companion object {
        /**
         * Strips CharacterStyle spans overlapping 0..end so old highlights do not linger; other
         * span types stay, and any failure is logged rather than thrown.
         */
        private fun clearCharacterStyles(spannable: Spannable?, end: Int) {
            if (spannable != null && end > 0) {
                val spans: Array<Any>? = spannable.getSpans(0, end, Any::class.java)
                if (spans == null || spans.isEmpty()) {
                    return
                }
                try {
                    for (index in spans.size - 1 downTo 0) {
                        val span: Any = spans[index]
                        if (span as? CharacterStyle != null) {
                            spannable.removeSpan(span)
                        }
                    }
                } catch (e: Throwable) {
                    PugLog.recordLevel1("CommunityTextWatcher", e.message ?: "")
                }
            }
        }

        @JvmStatic
        fun highlight(textView: TextView, text: CharSequence, spanReplaced: Boolean): Boolean {
            if (TextUtils.isEmpty(text)) {
                textView.setText(text)
                return spanReplaced
            } else {
                clearCharacterStyles(textView.editableText, text.length)
                val topicMatcher = HighlightFormatter.pattern.matcher(text)
                val atEditTextHelper = AtEditTextHelper.Companion
                val atMatcher = atEditTextHelper.getAtPattern().matcher(text)
                val topicFinded = topicMatcher.find()
                val atFindded = atMatcher.find()
                var result: CharSequence? = null
                var linkFinded = false
                linkFinded = if (topicFinded && atFindded) {
                    val highlights: MutableList<Any> = ArrayList()
                    var index = 0
                    // The first match comes from the find above; since find runs before the index
                    // < 5 check, at most five topics are recorded.
                    do {
                        val start = topicMatcher.start()
                        val end = topicMatcher.end()
                        highlights.add(HighlightFormatter.createHighlight(topicMatcher.group(), start, end))
                        ++index
                    } while (topicMatcher.find() && index < 5)

                    if (highlights.size > 0) {
                        result = LinkTextBuilder.create(textView.context, text).addLinks(highlights).build()
                    }
                    result = LinkTextBuilder.create(textView.context, result).addLink(atEditTextHelper.getSpanStyle()).setUnderline(false).build()
                    false
                } else if (topicFinded) {
                    val highlights: MutableList<Any> = ArrayList()
                    var index = 0
                    do {
                        val start = topicMatcher.start()
                        val end = topicMatcher.end()
                        highlights.add(HighlightFormatter.createHighlight(topicMatcher.group(), start, end))
                        ++index
                    } while (topicMatcher.find() && index < 5)

                    if (highlights.size > 0) {
                        result = LinkTextBuilder.create(textView.context, text).addLinks(highlights).build()
                    }
                    false
                } else if (atFindded) {
                    result = LinkTextBuilder.create(textView.context, text).addLink(atEditTextHelper.getSpanStyle()).setUnderline(false).build()
                    false
                } else {
                    if (!spanReplaced) {
                        val linkSpan = LinkSpan("")
                        linkSpan.setRange(LinkRange(0, text.length))
                        linkSpan.setTextColor(textView.currentTextColor)
                        result = LinkTextBuilder.create(textView.context, text).addLink(linkSpan).build()
                        true
                    } else {
                        spanReplaced
                    }
                }

                // result stays null when the plain span is skipped, so nothing is written;
                // otherwise it overwrites the editable from 0 to its length, or becomes the view's
                // text when there is no editable.
                if (!TextUtils.isEmpty(result)) {
                    if (textView.editableText != null) {
                        textView.editableText.replace(0, result!!.length, result)
                    } else {
                        textView.text = result
                    }
                }
                return linkFinded
            }
        }
    }

    private fun openPickFriend() {
        PickFriendActivity.startForActivity(mDescEt.context as Activity, friendCode)
    }
}
