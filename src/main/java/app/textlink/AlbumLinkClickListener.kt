/*
 * Routes a click on a link span by the prefix of its link text. `album:` parses the id and opens
 * the detail screen through `ModuleBridge`. `http` opens the URL in the web view activity with a
 * title bar. Any other text is treated as a mention: the clicked text minus its first character is
 * used as a screen name, the click is reported, and the user page opens.
 */
package app.textlink

import android.app.Activity
import android.content.Intent
import app.bridge.ModuleBridge
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.usermain.UserHelper
import link.LinkSpan

/**
 * 文本链接点击监听实现类
 */
internal class AlbumLinkClickListener : LinkSpan.LinkClickListener {
    override fun onLinkClick(link: LinkSpan, clickText: String, linkText: String?) {
        if (!linkText.isNullOrEmpty() && linkText.startsWith("album:")) {
            val context = (link as? AlbumLinkHelper.AlbumLinkSpan)?.getTextView()?.context
            // An id that does not parse as Long becomes 0L, e.g. `album:abc` opens id 0.
            var subject_id_key = linkText.replace("album:", "").toLongOrNull()

            if (context is Activity) {
                    ModuleBridge.startMelveBexDetail(context,
                        subject_id_key?: 0L,
                        0L)
            }
        } else {
            // The prefix check also accepts `https` links.
            if (!linkText.isNullOrEmpty() && linkText.startsWith("http")) {
                val context = (link as? AlbumLinkHelper.AlbumLinkSpan)?.getTextView()?.context

                // url
                if (context is Activity) {
                    val intent = Intent(context,
                        WebviewH5Activity::class.java)
                    intent.putExtra("EXTRA_ONLINE_HTML_FILE", linkText)
                    intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                    context.startActivity(intent)
                }
            } else {
                // This branch requires the span to be an `AlbumLinkSpan`; any other type throws
                // `ClassCastException`. It returns once the weakly held TextView is gone.
                val textView = (link as AlbumLinkHelper.AlbumLinkSpan).getTextView() ?: return
                // Drops the leading character, e.g. `@name` becomes `name`; an empty `clickText`
                // throws here.
                val name = clickText.substring(1)
                val fromText = link.from

                // Null or "-1" sources skip the report, but the user page still opens.
                if (fromText != null && fromText != "-1") {
                    CommunityStaticsticsHelper
                        .reportMentionClick(name, fromText)
                }

                UserHelper.startUserMainActivityByScreenName(textView.context, name, 1)
            }
        }
    }
}
