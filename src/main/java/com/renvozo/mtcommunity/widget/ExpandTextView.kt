/*
 * Measures text with StaticLayout to build either a collapsed form cut to maxLines or a full form,
 * each ending in a clickable suffix. computeCollapsed and computeExpanded return an
 * ExpandTextHolder and record the result in curState. buildSpannedText then turns the holder's
 * text into a spanned string with a link over that suffix. updateInitWidth and setMaxLines must be
 * called first, because every measurement reads initWidth and the stored maxLines.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import androidx.annotation.ColorInt
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.linkBuilder.ClickInterceptTextView
import display.DensityUtils
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder

/**
 * 带展开收回功能的TextView
 */
open class ExpandTextView(context: Context, attrs: AttributeSet) : ClickInterceptTextView(context, attrs) {

    companion object {
        /**
         * These are computed once, when the class loads, from the screen width less the given dp
         * margins.
         */
        val width48 = DensityUtils.screenWidth() - DensityUtils.dip2px(48f)
        val width32 = DensityUtils.screenWidth() - DensityUtils.dip2px(32f)
        val width34 = DensityUtils.screenWidth() - DensityUtils.dip2px(34f)

        /** The width a description starts from: the screen less 16dp on each side. */
        fun getDefaultInitWidth() = width32
    }

    var initWidth = 0
        private set
    /**
     * This mirrors the value passed to setMaxLines, because computeCollapsed needs it to decide
     * whether and where to cut.
     */
    private var maxLines = 0
    @ColorInt
    private var expandTextColor = -0x444445

    /**
     * After computeCollapsed, 0 means the text fits and 1 means it was cut. After computeExpanded,
     * the value is 2.
     */
    var curState = 0
        private set

    private fun getSuffix(state: Boolean): SpannableString {
        return if (state) getTextClose() else getTextExpand()
    }

    open protected fun getTextExpand() =
            SpannableString(" " + context.resources.getString(R.string.meitu_community_content_close) + " ")

    open protected fun getTextClose() =
            SpannableString(" ... " + context.resources.getString(R.string.meitu_community_content_expand) + " ")

    open fun isFullWidth() = false

    fun buildSpannedText(expandTextHolder: ExpandTextHolder, isExpandState: Boolean, clickSpanListener: LinkSpan.ClickSpanListener?): CharSequence? {
        if (TextUtils.isEmpty(expandTextHolder.text)) {
            return null
        }
        val text = expandTextHolder.text
        val end = text!!.length
        // isExpandState true matches text ending in getTextClose, as computeCollapsed builds it.
        // For example, with a 2-character label, " ... XY " has length 8, so start is end − 5. The
        // link then begins at end − 4, skipping " ..." and covering " XY ". Otherwise start + 1
        // lands on the leading space of getTextExpand's suffix.
        val start = end - if (isExpandState) getTextClose().length - 3 else getTextExpand().length + 1
        val suffixLink = LinkSpan("").apply {
            this.setRange(LinkRange(start + 1, end)) // 去掉开头的空格
            this.setTextColor(expandTextColor)
            this.setPressedTextColor(expandTextColor)
            this.setHighlightColor(expandTextColor)
            if (isFullWidth()) {
                this.setHighlightAlpha(0f)
            }
            clickSpanListener?.let {
                this.setClickListener(clickSpanListener)
            }
        }
        return LinkTextBuilder.create(context, expandTextHolder.text)
                .addLink(suffixLink).setFindOnlyFirstMatch(true).build()
    }

    fun computeCollapsed(text: CharSequence?): ExpandTextHolder? {
        if (TextUtils.isEmpty(text)) {
            return null
        }
        val layout = buildLayout(text)
        val expandTextHolder = ExpandTextHolder()
        if (layout.lineCount > maxLines) {
            curState = 1

            expandTextHolder.expandable = true
            // This is the text up to the end of the last allowed line, before room is made for the
            // suffix.
            var target = text!!.subSequence(0, layout.getLineEnd(maxLines - 1))
            expandTextHolder.ellipsisIndex = target!!.length - 1
            var newLayout = buildLayout("" + target + getSuffix(true))
            // Each pass drops one trailing character and re-measures until text plus suffix fits
            // in maxLines. The pass stops early once the text is empty, and every pass builds a
            // new StaticLayout.
            while (newLayout.lineCount > maxLines) {
                expandTextHolder.ellipsisIndex = target!!.length - 1
                if (expandTextHolder.ellipsisIndex == -1) {
                    break
                }

                target = target!!.subSequence(0, expandTextHolder.ellipsisIndex)
                val newStr = SpannableStringBuilder.valueOf(target).append(getSuffix(true))
                newLayout = buildLayout(newStr)
            }

            val spannableStr = SpannableStringBuilder.valueOf(target).append(getSuffix(true))
            expandTextHolder.text = spannableStr
        } else {
            expandTextHolder.expandable = false
            expandTextHolder.ellipsisIndex = -1
            curState = 0
        }
        return expandTextHolder
    }

    fun computeExpanded(text: CharSequence?): ExpandTextHolder? {
        if (TextUtils.isEmpty(text)) {
            return null
        }
        curState = 2

        val expandTextHolder = ExpandTextHolder()
        expandTextHolder.expandable = true

        val spannableStr = SpannableStringBuilder.valueOf(text).append(getSuffix(false))
        val layout = buildLayout(spannableStr)
        // If the last line holds fewer characters than the suffix, the suffix was split across
        // lines. A newline is then inserted so the suffix sits whole on its own line.
        val end = layout.getLineEnd(layout.lineCount - 1)
        val begin = layout.getLineStart(layout.lineCount - 1)
        if (end - begin < getSuffix(false).length) {
            expandTextHolder.text = SpannableStringBuilder.valueOf(text).append("\n").append(getSuffix(false))
        } else {
            expandTextHolder.text = SpannableStringBuilder.valueOf(text).append(getSuffix(false))
        }
        return expandTextHolder
    }

    private fun buildLayout(text: CharSequence?): Layout {
        val textPaint = paint
        // The measuring width is initWidth less horizontal padding, not the view's measured width.
        // Results therefore depend on updateInitWidth being called first.
        val width = initWidth - paddingLeft - paddingRight
        return StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false)
    }

    fun updateInitWidth(width: Int) {
        initWidth = width
    }

    fun setExpandTextColor(@ColorInt expandTextColor: Int) {
        this.expandTextColor = expandTextColor
    }

    /**
     * The value is kept locally as well as passed on, so computeCollapsed can read it.
     */
    override fun setMaxLines(maxLines: Int) {
        this.maxLines = maxLines
        super.setMaxLines(maxLines)
    }

    /**
     * expandable says whether a suffix was added, text carries the result, and ellipsisIndex is -1
     * when nothing was cut.
     */
    class ExpandTextHolder {
        var expandable: Boolean = false
        var ellipsisIndex: Int = 0
        var text: CharSequence? = null
    }
}
