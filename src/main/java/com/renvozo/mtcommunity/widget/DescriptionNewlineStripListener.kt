/*
 * On a span tap, joins wrapped description lines while keeping paragraph breaks, then passes the
 * text to the description listener.
 */
package com.renvozo.mtcommunity.widget

import clickutil.RapidActionGuard
import link.LinkSpan

class DescriptionNewlineStripListener(private val view: DescriptionExpandTextView) : LinkSpan.ClickSpanListener{
    override fun onSpanClick(linkSpan: LinkSpan, text: String) {
        if(RapidActionGuard.isRapidTap()) return
        // Double breaks are parked as "\r\r", single breaks are dropped, then each pair becomes
        // one break: "a\n\nb\nc" ends as "a\nbc".
        val result =  text.replace(Regex(" \n\n"), "\r\r")
                .replace(Regex("\n\n"), "\r\r")
                .replace(Regex("\n"), "")
                .replace(Regex("\r\r"), "\n")
        view.descriptionListener?.onTextChanged(view.feed, result)
    }
}
