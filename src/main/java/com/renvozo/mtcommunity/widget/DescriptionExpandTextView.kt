/*
 * Renders a feed's description into an ExpandTextView. bindDescription parses embedded links, can
 * rewrap the text to the view's width with a blank line between paragraphs, checks whether the
 * text passes the line limit, and builds a collapsed or expanded version. Inserted line breaks
 * shift text offsets, so link ranges in the TextLinkHelper holder are moved by counting the
 * recorded newline positions before and inside each range. Blank lines are then shrunk with size
 * spans, and topic and @ spans are added, stopping at the ellipsis when collapsed. Clicks routed
 * to onSpanClick rebind the view in the opposite state, using the stored feed, position and detail
 * flag.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.widget.TextView
import link.LinkSpan
import linktext.LinkTextBuilder
import app.textlink2.TextLinkHelper
import display.DensityUtils
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import mention.AtMentionHelper
import java.util.regex.Pattern
import text.highlight.HighlightFormatter

/**
 * Description TextView
 */
open class DescriptionExpandTextView : ExpandTextView, LinkSpan.ClickSpanListener {

    /**
     * Gets link clicks, expand-state changes and stat reports from this view.
     */
    internal var descriptionListener: DescriptionListener? = null
    /**
     * Last feed passed to bindDescription; onSpanClick reads its curState to choose which way to
     * toggle.
     */
    internal var feed: FeedBean? = null
    internal var position = 0
    /**
     * Kept so that onSpanClick can rebind with the same detail-page flag that bindDescription was
     * last given.
     */
    private var inDetailPage = false
    private var linkHelper: AtMentionHelper? = null
    var hasTitle = false
    /**
     * Raw line limit; effectiveDescMaxLines lowers it by one when hasTitle is set.
     */
    private var descMaxLines = 5
    /**
     * 分行模式UI使用
     */
    internal var insertNewLine = true
    /**
     * Passed to TextLinkHelper.buildLinkText for the spans of parsed holder links.
     */
    private val spanClickListener = DescriptionLinkClickListener(this)
    /**
     * Set on every topic span that applyLinkSpans creates.
     */
    private val linkClickListener = DescriptionNewlineStripListener(this)

    /**
     * The helper must exist before bindDescription, because applyLinkSpans calls createAtSpan
     * through it.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLinkHelper()
    }

    private fun initLinkHelper() {
        linkHelper = AtMentionHelper()
        linkHelper!!.setAtClickListener(object : AtMentionHelper.AtClickListener() {

            override fun onSpanClick(link: LinkSpan, clickedText: String) {
                // wrapTextToWidth can put line breaks inside a mention, so they are removed before
                // the text goes to the listener and to the default handling.
                val finalText = clickedText.replace("\n".toRegex(), "")
                // fromDetail is always false for clicks from this view.
                descriptionListener?.onLinkClick(feed, link, finalText, false)
                super.onSpanClick(link, finalText)
            }
        })
    }

    fun setDescMaxLines(descMaxLines: Int) {
        this.descMaxLines = descMaxLines
    }

    fun setDescriptionListener(descriptionListener: DescriptionListener) {
        this.descriptionListener = descriptionListener
    }

    /**
     * 按字符测量宽度并插入换行符, 保证每行宽度 <= maxWidth.
     */
    private fun wrapTextToWidth(textView: ExpandTextView, text: String, holder: TextLinkHelper.UrlLinkHolder?, useTempBuilder: Boolean): String {
        // The wrap width is the ExpandTextView's initWidth, measured with the view's own paint.
        val paint = textView.getPaint()
        val maxWidth = textView.initWidth.toFloat()
        // Each entry is an inserted newline's offset in the original text plus one. Example:
        // "ab\ncd" becomes "ab\n\ncd", and the extra newline is recorded as 4 (original index 3
        // plus one).
        val newlinePosList = ArrayList<Int>()
        val builder = StringBuilder()
        // Trailing empty segments are dropped, so text that is empty or only newlines gives no
        // segments and is returned unchanged.
        val segments = "\n".toRegex().split(text) .dropLastWhile { it.isEmpty() } .toTypedArray()
        if (segments.isEmpty()) return text
        for (si in segments.indices) {
            val segment = segments[si]
            if (paint.measureText(segment) <= maxWidth) {
                builder.append(segment)
                // This newline stands in for the original separator, so it is recorded only after
                // the last segment, which had none.
                builder.append("\n")
                if (si == segments.size - 1) {
                    newlinePosList.add(builder.length - newlinePosList.size)
                }
            } else {
                var lineWidth = 0f
                var ci = 0
                while (ci != segment.length) {
                    val c = segment[ci]
                    val charWidth = paint.measureText(c.toString())
                    lineWidth += charWidth
                    // The lineWidth > charWidth check makes sure each line takes at least one
                    // character, even when that one character is wider than maxWidth.
                    if (lineWidth > maxWidth && lineWidth > charWidth) {
                        // When isEmojiRunOdd holds, the last character already written is moved to
                        // after the break.
                        if (this.isEmojiRunOdd(builder)) {
                            val superfluous = builder[builder.length - 1]
                            builder.deleteCharAt(builder.length - 1)
                            builder.append("\n")
                            newlinePosList.add(builder.length - newlinePosList.size)
                            builder.append(superfluous)
                        } else {
                            builder.append("\n")
                            newlinePosList.add(builder.length - newlinePosList.size)
                        }
                        // Steps back so the character that overflowed is processed again at the
                        // start of the new line, with the width reset.
                        ci--
                        lineWidth = 0f
                    } else {
                        builder.append(c)
                    }
                    ci++
                }
                builder.append("\n")
                if (si == segments.size - 1) {
                    newlinePosList.add(builder.length - newlinePosList.size)
                }
            }
            // 每段后都双换行
            builder.append("\n")
            newlinePosList.add(builder.length - newlinePosList.size)
        }
        // The last segment always ends with two newlines, and both were recorded. These two
        // removals take off both characters and both entries.
        if (builder.get(builder.length - 1) == '\n') {
            newlinePosList.removeAt(newlinePosList.size - 1)
            builder.delete(builder.length - 1, builder.length)
        }
        builder.delete(builder.length - 1, builder.length)
        newlinePosList.removeAt(newlinePosList.size - 1)
        if (holder != null) {
            for (link in holder.links!!) {
                val range = link.range!!
                val start = range.start
                val end = range.end
                // Example: a link at original index 3 in "ab\ncd", with the list [4], moves to
                // index 4, which is where "c" sits in "ab\n\ncd".
                range.start = range.start + this.countNewlinesBefore(start, newlinePosList)
                // The end also moves by the newlines inserted inside the link, so the range still
                // covers the whole link text.
                range.end = range.end + (this.countNewlinesBefore(start, newlinePosList)
                        + this.countNewlinesBetween(start, end, newlinePosList))
                if (link.linkType == null) {
                    // For links with no linkType, a carriage return just before the shifted start
                    // is replaced with a newline.
                    if (range.start > 0 && builder.get(range.start - 1) == '\r')
                        builder.replace(range.start - 1, range.start, "\n")
                }
                // countLines passes true so that measuring puts the ranges back. bindDescription
                // passes false and keeps the ranges shifted to match the returned text.
                if (useTempBuilder) {
                    range.start = start
                    range.end = end
                }
            }
        }
        return builder.toString()
    }

    /**
     * Makes each blank line between paragraphs blankLineHeight pixels tall. When insertNewLine is
     * off, each single newline is first doubled, and link ranges are shifted to match.
     */
    private fun addBlankLineSpans(textView: TextView, source: CharSequence, blankLineHeight: Int, holder: TextLinkHelper.UrlLinkHolder?): CharSequence {
        var source = source
        val newlinePosList = ArrayList<Int>()
        if (insertNewLine) {
            if (!source.contains("\n\n")) {
                return source
            }
        } else {
            if (!source.contains("\n")) {
                return source
            }
            val chars = source.toString().toCharArray()
            for (i in chars.indices) {
                if (chars[i] == '\n') {
                    // Records the original index plus one, the same as wrapTextToWidth. For "a\nb"
                    // this gives [2], so a link at 2 moves to 3 once the text is "a\n\nb".
                    newlinePosList.add(i + 1)
                }
            }
            if (holder != null) {
                for (link in holder.links!!) {
                    val range = link.range!!
                    val start = range.start
                    val end = range.end
                    range.start = range.start + this.countNewlinesBefore(start, newlinePosList)
                    range.end = range.end + (this.countNewlinesBefore(start, newlinePosList)
                            + this.countNewlinesBetween(start, end, newlinePosList))
                }
            }
            source = "\n".toRegex().replace(source, "\n\n")
        }
        val ssb = SpannableString(source)
        val m = Pattern.compile("\n\n").matcher(source)
        while (m.find()) {
            // The size span covers only the second newline of each pair, so only the blank line
            // gets smaller and the line above it does not.
            ssb.setSpan(AbsoluteSizeSpan(blankLineHeight, false), m.start() + 1,
                    m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return ssb
    }

    /**
     * Returns false if the last character is one that EmojiUtils.isEmojiChar accepts, or if there
     * are fewer than two characters. Otherwise it counts the trailing run of non-emoji characters,
     * stopping at the nearest emoji character, and returns true if the count is odd. Example:
     * emoji followed by "abc" gives 3, which is true; "ab" with no emoji gives 2, which is false.
     */
    private fun isEmojiRunOdd(sb: java.lang.StringBuilder): Boolean {
        var inRun = 1
        val lastChar = sb.get(sb.length - 1)
        if (!EmojiUtils.isEmojiChar(lastChar) && sb.length >= 2) {
            for (i in sb.length - 2 downTo 0) {
                val ch = sb.get(i)
                if (EmojiUtils.isEmojiChar(ch)) break
                inRun++
            }
            return inRun % 2 == 1
        }

        return false
    }

    /**
     * A null feed counts as past the fixed create_time threshold. The result decides whether
     * applyLinkSpans looks for topics at all.
     */
    private fun isPostedAfterCutoff(feedBean: FeedBean?): Boolean {
        if (feedBean == null)
            return true
        return feedBean != null && feedBean!!.create_time > 1524733200L
    }

    /**
     * True when the inclusive ranges [a, b] and [start, end] do not overlap.
     */
    private fun isOutsideRange(start: Int, end: Int, a: Int, b: Int): Boolean {
        return a > end || b < start
    }

    /**
     * Returns true only when every link's range (end made inclusive) is outside [start, end]. This
     * is used to drop @ matches that overlap a topic span.
     */
    private fun allLinksInRange(links: List<LinkSpan>, start: Int, end: Int): Boolean {
        for (link in links) {
            val range = link.range!!
            if (!isOutsideRange(range.start, range.end - 1, start, end)) {
                return false
            }
        }
        return true
    }

    private fun effectiveDescMaxLines(): Int {
        // Example: 5 with a title gives 4. Limits of 2 or less are left as they are.
        return if (hasTitle && descMaxLines > 2) descMaxLines - 1 else descMaxLines
    }

    private fun countNewlinesBetween(start: Int, end: Int, newlinePosList: List<Int>) : Int{
        var count = 0
        for (pos in newlinePosList) {
            // Counts newlines inserted after the character at start and up to index end minus one,
            // meaning inside the link.
            if ((pos > start + 1) && (pos <= end)) {
                count++
            }
        }
        return count
    }

    private fun countNewlinesBefore(start: Int, newlinePosList: List<Int>): Int {
        var count = 0
        for (pos in newlinePosList) {
            // Counts newlines inserted at original offsets up to start, meaning before the link
            // begins.
            if (pos <= start + 1) {
                count++
            }
        }
        return count
    }

    /**
     * The line count is the number of newlines in the wrapped text plus one, blank separator lines
     * included. Example: "ab\ncd" wraps to "ab\n\ncd", which is 3 lines.
     */
    private fun countLines(textView: ExpandTextView, text: String, holder: TextLinkHelper.UrlLinkHolder?): Int {
        var lines = 0
        val wrappedText = this.wrapTextToWidth(textView, text, holder, true)
        for (c in wrappedText.toCharArray()) {
            if (c == '\n') {
                lines++
            }
        }
        return lines + 1
    }

    /**
     * Adds up the lines in each "\n\n"-separated paragraph and returns how many paragraphs were
     * fully counted before the total reached the effective limit. If the limit is never reached,
     * it returns the paragraph count minus one. Example: limit 4 and paragraphs of 1, 1 and 3
     * lines give 2.
     */
    private fun countVisibleLines(source: String) : Int {
        var result = 0
        var lines = 0
        val paragraphs = "\n\n".toRegex().split(source).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (paragraph in paragraphs) {
            val parts = "\n".toRegex().split(paragraph).dropLastWhile { it.isEmpty() }.toTypedArray()
            lines += parts.size
            if (lines >= this.effectiveDescMaxLines()) {
                return result
            }
            result++
        }
        return result - 1
    }

    /**
     * Adds topic spans and @ spans to the text. @ spans that end past skipRangeEnd are dropped; -1
     * means there is no limit.
     */
    private fun applyLinkSpans(textView: TextView, source: CharSequence, isNewHashTag: Boolean, skipRangeEnd: Int): CharSequence {
        var result = source
        // Below this fixed create_time threshold, only the first topic match gets a span.
        val isNewMentionPeriod = this.feed!!.create_time > 1534867200L
        var topicCount = 0
        val hashTagMatcher = HighlightFormatter.pattern.matcher(source)
        val atMatcher = AtEditTextHelper.getAtPattern().matcher(source)
        // Because of the short-circuit, topics are not searched at all when isNewHashTag is false.
        val hasHashTag = isNewHashTag && hashTagMatcher.find()
        val hasAt = atMatcher.find()
        if (hasHashTag && hasAt) {
            val density = ArrayList<LinkSpan>()
            do {
                val start = hashTagMatcher.start()
                val end = hashTagMatcher.end()
                val group = hashTagMatcher.group()
                val topicSpan = HighlightFormatter.createHighlight(group, start, end)
                topicSpan.setClickListener(linkClickListener)
                density.add(topicSpan)
                topicCount++
                if ((!isNewMentionPeriod) || !hashTagMatcher.find()) {
                    break
                }
            } while (topicCount < HighlightFormatter.getPageSize(this.feed!!.create_time))
            val atSpans = ArrayList<LinkSpan>()
            do {
                val start = atMatcher.start()
                val end = atMatcher.end()
                // @ matches that overlap any topic span get no span of their own.
                if (allLinksInRange(density, start, end - 1)) {
                    if (skipRangeEnd < 0 || end <= skipRangeEnd) {
                        val atName = atMatcher.group()
                        atSpans.add(this.linkHelper!!.createAtSpan(textView, atName, start, end, "1", false))
                    }
                }
            } while (atMatcher.find())
            val builder = LinkTextBuilder.create(getContext(), source)
            // If every @ match was filtered out and no topic was found, the text comes back
            // without new spans.
            if (density.size <= 0 && atSpans.size <= 0) {
                return result
            }
            if (density.size > 0) {
                builder.addLinks(density)
            }
            if (atSpans.size > 0) {
                builder.addLinks(atSpans)
            }
            return builder.build()
        }
        if (hasHashTag) {
            val density = ArrayList<LinkSpan>()
            do {
                val start = hashTagMatcher.start()
                val end = hashTagMatcher.end()
                val group = hashTagMatcher.group()
                val topicSpan = HighlightFormatter.createHighlight(group, start, end)
                topicSpan.setClickListener(linkClickListener)
                density.add(topicSpan)
                topicCount++
                if ((!isNewMentionPeriod) || !hashTagMatcher.find()) {
                    break
                }
            } while (topicCount < HighlightFormatter.getPageSize(this.feed!!.create_time))
            val builder = LinkTextBuilder.create(getContext(), source)
            builder.addLinks(density)
            return builder.build()
        }
        if (hasAt) {
            val spans = ArrayList<LinkSpan?>()
            do {
                val start = atMatcher.start()
                val end = atMatcher.end()
                if (skipRangeEnd < 0 || end <= skipRangeEnd) {
                    val atName = atMatcher.group()
                    spans.add(this.linkHelper!!.createAtSpan(textView, atName, start, end, "1", false))
                }
            } while (atMatcher.find())
            if (spans.size > 0) {
                result = LinkTextBuilder.create(getContext(), source).addLinks(spans).build()
            }
        }
        return result
    }

    /**
     * Receives clicks from the spans built by buildSpannedText, because this view is passed to it
     * as the listener. Toggles between collapsed (curState 1) and expanded (curState 2) by
     * rebinding.
     */
    override fun onSpanClick(link: LinkSpan, clickedText: String) {
        val statHelper = FeedStreamStatHelper.currentHelper

        if (this.feed != null && this.feed!!.curState == 1) {
            // State 1 rebinds expanded, then notifies the listener with false and reports "0".
            this.bindDescription(this, feed!!, false, this.inDetailPage, this.position)

            if (this.descriptionListener != null) {
                this.descriptionListener!!.onExpandStateChanged(feed!!, false)
            }
            FeedEventReporter.reportFeedTextChange(this.feed!!.feed_id, "0", FeedEventReporter.getSpmSegD(this))
            if (statHelper != null) {
                // Posted so that the stat report runs on a later main-thread pass, after the
                // rebind.
                this.post {
                    descriptionListener?.onStatReport(statHelper.findExposeBean(this.feed), true)
                }
            }
        } else if (this.feed != null && this.feed!!.curState == 2) {
            // State 2 rebinds collapsed, then notifies the listener with true and reports "1".
            this.bindDescription(this, feed!!, true, this.inDetailPage, this.position)
            if (this.descriptionListener != null) {
                this.descriptionListener!!.onExpandStateChanged(feed!!, true)
            }
            FeedEventReporter.reportFeedTextChange(this.feed!!.feed_id, "1", FeedEventReporter.getSpmSegD(this))
            if (statHelper != null) {
                this.post {
                    if (descriptionListener != null) {
                        descriptionListener!!.onStatReport(statHelper!!.findExposeBean(this.feed), true)
                    }
                }
            }
        }
    }

    fun bindDescription(textView: ExpandTextView, feedBean: FeedBean, isCollapsed: Boolean, isInDetail: Boolean, position: Int) {
        this.position = position
        this.feed = feedBean
        this.inDetailPage = isInDetail
        // Inside a detail page that is not ImageDetailActivity, the text is never collapsed and
        // always shows in full.
        val shouldExpand = !(isInDetail && getContext() !is ImageDetailActivity)
        var isCurrentlyMax = false
        if (!isCollapsed) {
            feedBean.descBeyondMaxLines = true
        }
        var content: CharSequence? = feedBean.getText()
        var expandResult: ExpandTextView.ExpandTextHolder? = null
        // When links are parsed, the holder's text replaces the raw text. The holder's link ranges
        // are then shifted along with every later newline insertion.
        val holder = TextLinkHelper.parseLinks(feedBean.getText(), feedBean.getText_link_params(), 4)
        if (holder != null) {
            content = holder.text
        }
        val visibleParagraphs: Int
        if (insertNewLine) {
            val wrappedText = this.wrapTextToWidth(textView, content!!.toString(), holder, false)
            content = wrappedText
            // Counts the paragraphs whose blank separator lines are allowed beyond the line limit.
            visibleParagraphs = this.countVisibleLines(wrappedText)
            var countOfNewlines = 0
            for (c in wrappedText.toCharArray()) {
                if (c == '\n') {
                    countOfNewlines++
                }
            }
            // Example: 6 newlines means 7 lines, which is over an effective limit of 4.
            isCurrentlyMax = countOfNewlines + 1 > this.effectiveDescMaxLines()
        } else {
            // This is measured on a wrapped copy with the link ranges put back, and the shown text
            // stays unwrapped.
            val countLines = this.countLines(textView, content!!.toString(), holder)
            visibleParagraphs = countVisibleLines(content.toString())
            isCurrentlyMax = countLines > this.effectiveDescMaxLines()
        }
        feedBean.descBeyondMaxLines = isCurrentlyMax
        if (shouldExpand) {
            // Blank separator lines are not charged to the limit. Example: a limit of 4 with 2
            // counted paragraphs allows 6 lines when collapsed.
            textView.setMaxLines(if (isCollapsed) this.effectiveDescMaxLines() + visibleParagraphs else Integer.MAX_VALUE)
        } else {
            textView.setMaxLines(Integer.MAX_VALUE)
        }
        if (shouldExpand && feedBean.descBeyondMaxLines) {
            if (isCollapsed) {
                // curState records the state for onSpanClick. It is set only when the text can
                // both expand and pass the limit.
                feedBean.curState = 1
                expandResult = textView.computeCollapsed(content!!)
            } else {
                feedBean.curState = 2
                expandResult = textView.computeExpanded(content!!)
            }
        }
        val didExpand = expandResult != null && expandResult.expandable
        if (didExpand) {
            val text = expandResult!!.text
            // Blank-line spans go onto the collapsed or expanded text before the control spans are
            // added to it.
            expandResult.text = if (text != null) this.addBlankLineSpans(textView, text, DensityUtils.dp(7f), holder) else null
            val built = textView.buildSpannedText(expandResult, isCollapsed, this)
            if (built != null) {
                content = built
            }
        } else {
            content = this.addBlankLineSpans(textView, content!!, DensityUtils.dp(7f), holder)
        }
        if (holder != null) {
            holder.text = content
            // Holder links are built only up to the ellipsis when collapsed, so no link points
            // into text that is cut off.
            content = TextLinkHelper.buildLinkText(getContext(), holder,
                    if (isCollapsed && expandResult != null) expandResult.ellipsisIndex else -1,
                    spanClickListener)
        }
        textView.setText(this.applyLinkSpans(textView, content ?: "",
                this.isPostedAfterCutoff(feedBean),
                if (isCollapsed && expandResult != null) expandResult.ellipsisIndex else -1))
        LinkTextBuilder.applyTo(textView, 1)
    }

    /**
     * Callbacks to the host view. Link clicks, expand-state changes and stat reports are sent from
     * the methods above.
     */
    interface DescriptionListener {
        fun onBound(feedBean: FeedBean?)
        fun onStatReport(feedStreamNewBean: FeedStreamNewBean?, isInstanceExpose: Boolean)
        fun onLinkClick(feedBean: FeedBean?, link: LinkSpan?, finalText: String, fromDetail: Boolean)
        fun onExpandStateChanged(feedBean: FeedBean?, isExpand: Boolean)
        fun onTextChanged(feedBean: FeedBean?, content: String)
    }


}
