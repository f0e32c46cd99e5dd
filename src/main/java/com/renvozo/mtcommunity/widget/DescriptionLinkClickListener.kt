package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.bridge.ModuleBridge
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import link.LinkSpan
import app.webhandler.SchemeRouter

class DescriptionLinkClickListener(private val view: DescriptionExpandTextView) : LinkSpan.LinkClickListener {


    override fun onLinkClick(linkSpan: LinkSpan, clickedText: String, linkUrl: String?) {
        // Repeated taps in quick succession are ignored before any navigation or tracking.
        if (RapidActionGuard.isRapidTap()) return
        view.descriptionListener?.onBound(view.feed)
        if (!TextUtils.isEmpty(linkUrl) && linkUrl!!.startsWith("meiyin://")) {
            val uri = Uri.parse(linkUrl)
            ModuleBridge.handleMeiyinUri(view.context, uri)
        } else {
            // The web page opens when the context is not an Activity or when the router declines
            // the URL.
            if(!(view.context is Activity) || !SchemeRouter.handleUrl(view.context as Activity, linkUrl)) {
                val intent = Intent(view.context, WebviewH5Activity::class.java)
                intent.putExtra("EXTRA_ONLINE_HTML_FILE", linkUrl)
                intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                view.context.startActivity(intent)
            }
        }
        if (linkSpan.linkType == LinkSpan.LinkType.purchaseType()) {
            // A non-empty prefix on the span gives an event such as "<prefix>_purchase_click".
            val eventName =
                    if (!TextUtils.isEmpty(linkSpan.eventPrefix)) "${linkSpan.eventPrefix}_purchase_click" else "purchase_click"
            PageTracker.getInstance().trackEventFull(eventName,
                    "${view.position + 1}_content",
                    "0", 1, 9999, 0L, 1, null)
        }

    }
}
