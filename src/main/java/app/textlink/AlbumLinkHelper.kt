/*
 * Finds `[digits]` markers and swaps each one for the title of the link whose id matches.
 * `replaceAlbumLinks` returns plain text. `applyAlbumLinks` also builds clickable spans whose
 * ranges are shifted to account for markers already replaced. Markers with no match or an empty
 * title stay in the text unchanged.
 */
package app.textlink

import android.graphics.Color
import android.widget.TextView
import com.renvozo.mtcommunity.common.bean.TextLinkParam
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import java.lang.ref.WeakReference
import java.util.regex.Pattern

class AlbumLinkHelper {
    // 点击事件监听实现类
    private val clickListener = AlbumLinkClickListener()

    companion object {
        // Matches `[`, zero or more digits, then `]`, so `[]` is matched too, but it never equals
        // an id.
        private var albumPattern: Pattern = Pattern.compile("\\[[\\d]*]")

        val getAlbumPattern: Pattern
            get() = albumPattern

        /**
         * 将文本中的 [link_id] 替换为对应链接的标题
         */
        fun replaceAlbumLinks(text: CharSequence?, textLinks: List<TextLinkParam?>): String {
            // A null input yields an empty string.
            if (text == null) return ""
            var text = text
            val pattern = getAlbumPattern
            // [\\d]*] 可以为空
            val matcher = pattern.matcher(text)

            if (matcher.find()) {
                do {
                    val group = matcher.group()

                    // Ids are compared as text; a null param or null id gives "null", which never
                    // equals a digit string.
                    val result = textLinks.firstOrNull {
                        it?.link_id.toString() == group.replace("[", "").replace("]", "")
                    }
                    val title = result?.title

                    if (result != null && !title.isNullOrEmpty()) {
                        // Replaces every copy of this marker at once. The matcher keeps scanning
                        // the original text, so later copies are looked up again but change
                        // nothing.
                        text = text.toString().replace(matcher.group(), title)
                    }

                } while (matcher.find())
            }

            return text.toString()
        }
    }

    /**
     * 将 TextView 文本中的 [link_id] 标记替换为可点击的链接
     *
     * @param textView
     * @param text 传入字符串内容
     * @param isTransparentBg 决定链接颜色
     * @param reportPageName 传入埋点的页面参数
     * @param textLinks 链接数据
     */
    public fun applyAlbumLinks(
        textView: TextView?, text: CharSequence?,
        isTransparentBg: Boolean,
        reportPageName: String,
        actionId: Int, textLinks: List<TextLinkParam?>
    ) {
        // With no view or no text, the view is left untouched.
        if (textView == null || text == null) {
            return
        }

        var context = textView.context

        // [\\d] 可以连续出现
        // [\\d]*] 可以为空
        val matcher = albumPattern.matcher(text)
        // Running total of characters removed by earlier replacements, used to map positions in
        // the original text onto `linkText`.
        var gap = 0
        var linkText: CharSequence = text
        val spans: MutableList<LinkSpan> = ArrayList()

        if (matcher.find()) {
            do {
                // [1]
                // 在 message 中的位置
                val start = matcher.start()
                val end = matcher.end()

                val result = textLinks.firstOrNull {
                    matcher.group().replace("[", "").replace("]", "") == it?.link_id.toString()
                }

                val newTitle = result?.title

                if (result != null && !newTitle.isNullOrEmpty()) {
                    // 对应的位置, 如果当前数据的位置小于了 start, 说明是内部使用了 标题
                    // 执行了替换, 对应的 index 需要调整
                    val newEnd = end - gap - (end - start - newTitle.length)

                    // [499] 替换为自定义的内容
                    linkText = linkText.toString().replace(matcher.group(), newTitle)

                    // The range runs from start minus gap to start minus gap plus the title
                    // length. Take `a[12]b[3]` with titles `XY` and `Z`: the first range is 1..3
                    // and the gap becomes 2; the second marker spans 6..9, giving 4..5. Both line
                    // up in `aXYbZ`.
                    var linkSpan = createLinkSpan(
                        textView,
                        newTitle,
                        start - gap,
                        newEnd,
                        reportPageName, isTransparentBg
                    )

                    // album:499 或 url
                    val type = result.type

                    // An `album:` type stores the type itself as the URL, and a `url` type stores
                    // the param's URL. Any other type leaves the span's URL unset.
                    if (type.startsWith("album:")) {
                        linkSpan.url = type
                    } else if (type.startsWith("url")) {
                        linkSpan.url = result.url
                    }

                    gap += (end - start - newTitle.length)

                    spans.add(linkSpan)
                }
            } while (matcher.find())
        } else {
            // Only text with no marker at all takes this path; markers that match no link still go
            // through the builder, with no spans.
            textView.text = text
            return
        }

        // 存在内部命中值的情况
        val builder = LinkTextBuilder.create(context, linkText)
        builder.addLinks(spans)

        textView.setText(builder.build())
        // The text is set before `applyTo` so that it is applied to the built link text.
        LinkTextBuilder.applyTo(textView, actionId)
    }

    fun createLinkSpan(
        textView: TextView, linkText: String,
        start: Int, end: Int,
        reportPageName: String, isTransparentBg: Boolean
    ): AlbumLinkSpan {
        val span = AlbumLinkSpan(linkText)
        span.setRange(LinkRange(start, end))
        // Normal and pressed colours are the same; a transparent background gets the lighter
        // colour.
        span.setTextColor(Color.parseColor(if (isTransparentBg) "#AAEAFF" else "#FF6187C6"))
        span.setPressedTextColor(Color.parseColor(if (isTransparentBg) "#AAEAFF" else "#FF6187C6"))
        span.setTextView(textView)
        span.from = reportPageName
        span.setClickListener(clickListener)
        return span
    }

    /**
     * 产物，富文本
     */
    class AlbumLinkSpan(text: String) : LinkSpan(text) {
        // 点击控件
        private var textViewRef: WeakReference<TextView>? = null
        var from: String? = null

        /**
         * 绑定点击事件控件
         */
        fun setTextView(textView: TextView) {
            if (textViewRef != null) {
                textViewRef!!.clear()
            }

            textViewRef = WeakReference(textView)
        }

        /**
         * Returns null if no view was set or the view has been collected; the click listener then
         * skips the album and URL actions.
         */
        fun getTextView(): TextView? {
            return textViewRef?.get()
        }
    }
}
