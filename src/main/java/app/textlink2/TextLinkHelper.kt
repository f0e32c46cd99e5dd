/*
 * Turns text holding bracketed link ids such as "[42]" into spannable text with a colored,
 * clickable link and a leading icon for each matched id. setTextWithLinks picks colors, icon and
 * click listener from a sub-module number, then the private buildLinkText rewrites each id into
 * its title and hands the spans to LinkTextBuilder. parseLinks and the public buildLinkText form a
 * second, two-step path: the first rewrites ids into a full-width colon plus title and returns a
 * UrlLinkHolder, the second optionally clips those links to a length, adds icons and builds the
 * result. Link entries are matched in list order against the text as already rewritten by earlier
 * entries.
 */
package app.textlink2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.DrawableCompat
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TextLinkParam
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 格式化并显示内容中，带有链接的文本信息助手
 */
object TextLinkHelper {

    /**
     * Used by setTextWithLinks when no listener is passed and the sub-module has custom mode 1;
     * each tap that RapidActionGuard does not reject starts WebviewH5Activity with the link's html
     * file and the title shown.
     */
    private class WebLinkClickListener(private val context: Context) : LinkSpan.LinkClickListener {
        override fun onLinkClick(link: LinkSpan, clickText: String, htmlFile: String?) {
            if (RapidActionGuard.isRapidTap()) return
            val intent = Intent(context, WebviewH5Activity::class.java)
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", htmlFile)
            intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
            context.startActivity(intent)
        }
    }

    /**
     * 将帖子描述的'\n'转换成' \n'
     */
    fun normalizeLineBreaks(content: String): String {
        // Empty input comes back unchanged; otherwise every "\r\n" or lone "\n" becomes " \n", and
        // because "\r\n" is tried first a pair is not converted twice, so "a\r\nb" turns into "a
        // \nb".
        return if (!TextUtils.isEmpty(content)) {
            content.replace("\r\n|\n".toRegex(), " \n")
        } else content
    }

    /**
     * 设置带链接的文本信息
     */
    fun setTextWithLinks(context: Context, textView: TextView, text: CharSequence, linkList: List<TextLinkParam>?, subModule: Int, clickListener: LinkSpan.LinkClickListener?): CharSequence {
        var linkColor: Int
        val linkUnderLineColor: Int
        val iconRes: Int
        val custom: Int
        // Sub-modules 1, 2, 4 and 7 get the blue style with custom mode 1; 3 and any unlisted
        // value share the gray style, while 5 and 6 use darker colors, and all of these set custom
        // to -1.
        when (subModule) {
            1, 2, 4, 7 -> {
                linkColor = Color.parseColor("#6187C6")
                linkUnderLineColor = Color.parseColor("#6187C6")
                custom = 1
                iconRes = R.drawable.community_detail_link_icon_small_new
            }
            3 -> {
                linkColor = Color.parseColor("#FF7F868E")
                linkUnderLineColor = Color.parseColor("#FF7F868E")
                custom = -1
                iconRes = R.drawable.community_detail_link_icon_small_gray
            }
            5 -> {
                linkColor = Color.parseColor("#4D5155")
                linkUnderLineColor = Color.parseColor("#4D5155")
                custom = -1
                iconRes = R.drawable.community_detail_link_icon_small_black
            }
            6 -> {
                linkColor = Color.parseColor("#2c2e30")
                linkUnderLineColor = Color.parseColor("#2c2e30")
                custom = -1
                iconRes = R.drawable.community_icon_small_feed_desc_link_black
            }
            else -> {
                linkColor = Color.parseColor("#FF7F868E")

                linkUnderLineColor = Color.parseColor("#FF7F868E")
                custom = -1
                iconRes = R.drawable.community_detail_link_icon_small_gray
            }
        }
        // An explicit listener always wins; otherwise only the custom mode 1 group gets
        // WebLinkClickListener, and the other groups pass null on.
        val currentListener = when {
            clickListener != null -> clickListener
            custom != -1 -> WebLinkClickListener(context)
            else -> null
        }
        val result = buildLinkText(context, text, linkList, linkColor, linkUnderLineColor, iconRes, currentListener)
        // custom also serves as the auto-link mode handed to applyTo.
        var currentAutoLinkMode = custom
        // This method itself never calls setText on the view; the linked text is handed back to
        // the caller.
        LinkTextBuilder.applyTo(textView, currentAutoLinkMode)
        return result
    }

    /**
     * 构建链接文本的私有方法
     */
    private fun buildLinkText(context: Context, text: CharSequence, linkList: List<TextLinkParam>?, color: Int, underLineColor: Int, @DrawableRes resId: Int, clickListener: LinkSpan.LinkClickListener?): CharSequence {
        // A null or empty link list returns the text untouched, with no spans or icons.
        if (linkList != null && !linkList.isEmpty()) {
            val linkSpans = ArrayList<LinkSpan>()
            var resultString: CharSequence = text
            // -1 marks a link whose id is not in the text; it gets no icon.
            val impagePosition = IntArray(linkList.size) { -1 }
            var launchType: String?
            var linkFormat: String
            var linkIdPattern: String
            var m : Matcher
            for (i in linkList.indices) {
                val link = linkList[i]
                launchType = link.type
                linkFormat = "[" + link.link_id + "]"
                // Pattern.quote makes the brackets and the id match literally, and find() takes
                // only the first occurrence, so a second entry with the same id reaches the next
                // occurrence, the first having already been rewritten.
                linkIdPattern = Pattern.quote(linkFormat)
                m = Pattern.compile(linkIdPattern).matcher(resultString)
                if (m.find()) {
                    val span = LinkSpan(link.title, launchType)
                    val start = m.start()
                    val end = start + linkFormat.length
                    val buffer = StringBuilder(resultString)
                    // 保留起始字符的位置, 之后在这里放置链接图标
                    buffer.replace(start + 1, end, link.title)
                    resultString = buffer.toString()
                    impagePosition[i] = start
                    span.url = link.url
                    // The range covers the kept '[' plus the title: for "see [42] now" with title
                    // "Shop", start 4 and end 8 give "see [Shop now" and a range from 4 to 9.
                    span.range = LinkRange(start, end - linkFormat.length + 1 + link.title.length)
                    span.textColor = color
                    span.underlineColor = underLineColor
                    // With a null listener nothing is assigned here, so the span keeps whatever
                    // listener LinkSpan starts with.
                    if(clickListener!=null){
                        span.clickListener = clickListener
                    }
                    linkSpans.add(span)
                }
            }
            // Icons are placed on the rewritten text before LinkTextBuilder adds the link spans to
            // it.
            val result = SpannableString(resultString)
            // Each matched link's icon covers the one character at its recorded start, which is
            // the '[' kept for that link.
            for (i in impagePosition.indices) {
                val start = impagePosition[i]
                if (start < 0) continue
                val end = start + 1
                val image = context.resources.getDrawable(resId)
                // 注意: 这个方法一定要调用，而且调用时间一定要是在创建imagespan之前

                image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
                // The image span draws the icon in place of that single character.
                result.setSpan(CenteredImageSpan(image), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // When no id matched, the original text is returned, without icons.
            return if (linkSpans.isEmpty()) {
                resultString
            } else LinkTextBuilder.create(context, result).addLinks(linkSpans).setClickable(true).build()
        }
        return text
    }

    /**
     * Carries parseLinks output to the public buildLinkText, which dereferences both fields with
     * !!, so both must be set before that call; parseLinks always sets them.
     */
    class UrlLinkHolder {
        var text: CharSequence? = null
        var links: MutableList<LinkSpan>? = null
    }

    /**
     * 解析文本中的链接, 返回替换后的文本和链接列表
     * */
    fun parseLinks(text: CharSequence?, linkList: List<TextLinkParam>?, subModule: Int): UrlLinkHolder? {
        // Returns null, not an empty holder, when there is no link to parse.
        if (linkList == null || linkList.isEmpty()) return null
        val linkColor: Int
        val linkUnderLineColor: Int
        // Only two styles here: 1, 2, 4 and 7 are blue and every other sub-module is gray; goods
        // links get their own orange defaults below.
        when (subModule) {
            1, 2 -> {
                linkColor = Color.parseColor("#6187C6")
                linkUnderLineColor = Color.parseColor("#6187C6")
            }
            3 -> {
                linkColor = Color.parseColor("#FF7F868E")
                linkUnderLineColor = Color.parseColor("#FF7F868E")
            }
            4, 7 -> {
                linkColor = Color.parseColor("#6187C6")
                linkUnderLineColor = Color.parseColor("#6187C6")
            }
            else -> {
                linkColor = Color.parseColor("#FF7F868E")
                linkUnderLineColor = Color.parseColor("#FF7F868E")
            }
        }
        // These two live outside the loop, so once a goods link sets them from a colorHex, later
        // goods links without one keep that color rather than the orange default.
        var goodsColor = Color.parseColor("#fd8857")
        var goodsUnderLineColor = Color.parseColor("#e6fd8857")

        val links = ArrayList<LinkSpan>()
        var resultString: CharSequence? = text
        var launchType: String?
        var linkFormat: String
        var linkIdPattern: String
        var m: Matcher
        for (i in linkList.indices) {
            val link = linkList[i]
            launchType = link.type
            linkFormat = "[" + link.link_id + "]"
            linkIdPattern = Pattern.quote(linkFormat)
            m = Pattern.compile(linkIdPattern).matcher(resultString)
            if (m.find()) {
                val start = m.start()
                val end = start + linkFormat.length
                val buffer = StringBuilder(resultString!!)


                val span: LinkSpan
                // The leading space is written into the caller's TextLinkParam title, so it shows
                // up in the text, in the range length and in that entry after the call returns.
                if (LinkSpan.LinkType.needsLeadingSpace(launchType)) {
                    link.title = " " + link.title
                }
                span = LinkSpan(link.title, launchType)
                if (span.linkType == LinkSpan.LinkType.colonType()) {
                    val impPoint = start + 1
                    // The '[' becomes a full-width colon that later carries the icon, and the rest
                    // of the id is replaced by the title: "buy [7] now" with title "Cup" gives
                    // start 4, end 7, text "buy ：Cup now" and a range from 4 to 8.
                    buffer.replace(start, impPoint, "：")
                    buffer.replace(impPoint, end, link.title)
                    span.range = LinkRange(start, impPoint + link.title.length)
                } else {

                    val impPoint = start + 1
                    buffer.replace(start, impPoint, "：")
                    buffer.replace(impPoint, end, link.title)
                    span.range = LinkRange(start, impPoint + link.title.length)

                }
                // Later ids are searched in this rewritten string, not in the original text.
                resultString = buffer.toString()
                span.url = link.url
                // 商品链接可使用自定义颜色

                if (span.linkType == LinkSpan.LinkType.goodsType()) {
                    if (!TextUtils.isEmpty(span.colorHex)) {
                        goodsColor = Color.parseColor(span.colorHex)
                        goodsUnderLineColor = goodsColor
                    }
                    span.textColor = goodsColor
                    span.underlineColor = goodsUnderLineColor
                } else {
                    span.textColor = linkColor
                    span.underlineColor = linkUnderLineColor
                }

                links.add(span)
            }
        }

        // Unmatched entries are dropped, so the holder can hold an empty link list alongside the
        // rewritten text.
        val urlLinkHolder = UrlLinkHolder()
        urlLinkHolder.links = links
        urlLinkHolder.text = resultString

        return urlLinkHolder
    }

    /**
     * Works on the holder in place: with weiboLen above zero it clips the links to that length,
     * then puts an icon on each link and builds the clickable text; the text itself is never
     * shortened here.
     */
    fun buildLinkText(context: Context, holder : UrlLinkHolder, weiboLen : Int, listener : LinkSpan.LinkClickListener): CharSequence? {
        val modifiedHolder = if (weiboLen > 0) {
            val text = holder.text!!
            // len stays below the text length: weiboLen 10 on a 20-character text gives 10, so a
            // link from 4 to 8 is kept, one from 8 to 14 is cut to end at 10 and one from 12 to 16
            // is removed; weiboLen 30 gives 19.
            val len = Math.min(weiboLen, text.length-1)
            var span : LinkSpan
            var iterator = holder.links!!.iterator()
            while (iterator.hasNext()) {
                span = iterator.next()
                if (span.range!!.start >= len) {
                    iterator.remove()
                    continue
                }
                if (span.range!!.start < len) {
                    if (span.range!!.end >= len) {
                        span.range!!.end = len
                    }
                }
                span.clickListener = listener
            }
            holder
        } else {
            holder
        }
        // If no link is left after clipping, or none was parsed, the plain text is returned
        // without icons.
        if (modifiedHolder.links!!.isEmpty()) {
            return modifiedHolder.text
        }
        val span = SpannableString(modifiedHolder.text)

        for (linkSpan in modifiedHolder.links!!) {
            // Each icon covers the link's first character, the colon written by parseLinks; goods
            // links use the buy icon, tinted when the span has a colorHex, and all others use the
            // generic link icon.
            if(linkSpan.range!!.start < span.length) {
                if (linkSpan.linkType == LinkSpan.LinkType.goodsType()) {
                    var image =
                        BaseApplication.getApplication().resources.getDrawable(R.drawable.community_link_buy_ic)
                    image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
                    if (!TextUtils.isEmpty(linkSpan.colorHex)) {
                        image = tintDrawable(image, Color.parseColor(linkSpan.colorHex))
                    }
                    span.setSpan(
                        CenteredImageSpan(image),
                        linkSpan.range!!.start,
                        linkSpan.range!!.start + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    val image =
                        BaseApplication.getApplication().resources.getDrawable(R.drawable.community_detail_link_icon_small_new)
                    image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
                    span.setSpan(
                        CenteredImageSpan(image),
                        linkSpan.range!!.start,
                        linkSpan.range!!.start + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                // Listeners are also assigned here, so links get one even when weiboLen is not
                // positive and the clipping loop is skipped.
                linkSpan.clickListener = listener
            }
        }

        return LinkTextBuilder.create(context, span).addLinks(modifiedHolder.links).setClickable(true).build()
    }

    /**
     * mutate() gives the wrapped drawable its own state, so the tint does not spread to other
     * drawables loaded from the same resource.
     */
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        wrappedDrawable.mutate()
        DrawableCompat.setTint(wrappedDrawable, color)
        return wrappedDrawable
    }
}
