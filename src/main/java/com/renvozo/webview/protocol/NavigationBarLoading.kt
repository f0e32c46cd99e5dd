/*
 * Handles a bridge command that shows or hides a navigation bar loading indicator. The host of the
 * command URI picks which one, and the web view's command listener is called to do it. A result
 * with a default Meta is then posted back to the page through MTJs.postMessage.
 */
package com.renvozo.webview.protocol

import android.app.Activity
import android.net.Uri
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper

class NavigationBarLoading(
    activity: Activity,
    val commonWebView: CommonWebView,
    protocol: Uri
) : MTScript(activity, commonWebView, protocol) {
    companion object {
        const val PROTOCOL_SHOW = "showNavigationBarLoading"
        const val PROTOCOL_HIDE = "hideNavigationBarLoading"
    }

    override fun execute(): Boolean {
        val uri = protocolUri
        val action = uri.host
        val commandScriptListener = commonWebView.mtCommandScriptListener
        // Any host other than PROTOCOL_SHOW, including a null host, falls to the hide branch.
        if (PROTOCOL_SHOW == action) {
            commandScriptListener?.showNavigationBarLoading()
        } else {
            commandScriptListener?.hideNavigationBarLoading()
        }
        val meta = Meta()
        val result = WebViewResult<Any>(handlerCode, meta)
        doJsPostMessage("javascript:MTJs.postMessage(" + GsonHelper.getInstance().toJson(result) + ");")
        return true
    }

    override fun isNeedProcessInterval(): Boolean {
        return false
    }
}
