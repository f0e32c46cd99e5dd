/*
 * Turns each match of AtEditTextHelper's pattern in a TextView's text into a clickable AtSpan, and
 * opens the matched user's main page when one is clicked. setAtText builds the spans through
 * LinkTextBuilder. Each span keeps a weak reference to its TextView, the source string and the
 * listener that was held when the span was created.
 */
package mention

import android.graphics.Color
import android.widget.TextView
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.usermain.UserHelper
import java.lang.ref.WeakReference
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder

/**
 * 处理@用户的help类
 *
 */
class AtMentionHelper {

    private var atClickListener: AtClickListener? = null

    /**
     * 设置@文本
     *
     * @param tvText 文本所属的textView
     * @param text 文本
     * @param from 一级页来源
     */
    fun setAtText(tvText: TextView?, text: CharSequence?, isLAC: Boolean, from: String, flags : Int) {
        // A null TextView or null text leaves the view unchanged.
        tvText?.run {
            text?.run {
                // 通过正则处理at
                val matcher = AtEditTextHelper.getAtPattern().matcher(text)
                // When there is no match, the text is set as it is, without the builder or flags.
                if (matcher.find()) {
                    val builder = LinkTextBuilder.create(context, text)
                    do {
                        val start = matcher.start()
                        val end = matcher.end()
                        val clickText = matcher.group()
                        builder.addLink(createAtSpan(tvText, clickText, start, end, from, isLAC))
                    } while (matcher.find())
                    tvText.text = builder.build()
                    LinkTextBuilder.applyTo(tvText, flags)
                } else {
                    tvText.text = text
                }
            }
        }
    }
    /**
     * The matched text and its start and end offsets in the original text define the link range.
     * isLAC picks one color that is used for both the text and the highlight.
     */
    fun createAtSpan(textView: TextView ,group: String ,start: Int ,end: Int ,from: String ,isLAC:  Boolean): AtSpan{
        val span = AtSpan(group)
        span.setRange(LinkRange(start, end))
        span.setTextColor(
            Color.parseColor(if (isLAC) "#AAEAFF" else "#FF6187C6")
        )
        span.setHighlightColor(
            Color.parseColor(if (isLAC) "#AAEAFF" else "#FF6187C6")
        )
        span.setTextView(textView)
        span.from = from
        // The listener is read when the span is created, so setAtClickListener must run before
        // setAtText for the spans to receive it.
        span.setClickListener(atClickListener)
        return span
    }
    fun setAtClickListener(atTextViewOnClickListener: AtClickListener) {
        this.atClickListener = atTextViewOnClickListener
    }

    /**
     * 点击@文本监听
     */
    open class AtClickListener : LinkSpan.ClickSpanListener {
        override fun onSpanClick(span: LinkSpan, clickText: String) {
            (span as AtSpan).run{
                // If the TextView has already been collected, the click does nothing.
                textView?.run{
                    // Drops the first character of the matched text to get the screen name; for
                    // example, "@abc" gives "abc".
                    val userName = clickText.substring(1)
                    // A from value of "-1" skips the statistics report but still opens the user
                    // page.
                    from?.takeIf{ it != "-1" }?.run{
                        CommunityStaticsticsHelper.reportMentionClick(userName, this)
                    }

                    UserHelper.startUserMainActivityByScreenName(context, userName, 1)
                }
            }
        }
    }

    class AtSpan(text: String): LinkSpan( text) {
        private var textViewRef : WeakReference<TextView>? = null
        var from: String? = null
        val textView : TextView?
            get() = textViewRef?.get()

        fun setTextView(textView: TextView) {
            // Releases the earlier reference before the new one replaces it.
            textViewRef?.clear()
            textViewRef = WeakReference(textView)
        }
    }
}
