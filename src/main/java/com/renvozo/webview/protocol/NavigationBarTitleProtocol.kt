/*
 * Reads a title from the command's parameters and passes it to the web view's command listener as
 * a received title. The parsed parameters are then echoed back to the page in Meta.params, inside
 * a JSON result posted through MTJs.postMessage. All of this runs inside the requestParams
 * callback, so the reply is sent only after the parameters arrive.
 */
package com.renvozo.webview.protocol

import android.app.Activity
import android.net.Uri
import com.google.gson.annotations.SerializedName
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.UnProguard

class NavigationBarTitleProtocol(
    activity: Activity,
    commonWebView: CommonWebView,
    protocol: Uri
) : MTScript(activity, commonWebView, protocol) {
    companion object {
        const val PROTOCOL = "setNavigationBarTitle"
    }

    override fun execute(): Boolean {
        requestParams(object :
            MTScriptParamsCallback<NavigationBarTitleData>(NavigationBarTitleData::class.java) {
            override fun onReceiveValue(model: NavigationBarTitleData) {
                // If the web view is already gone, both the listener call and the reply are
                // skipped.
                val webView = webView ?: return
                val commandScriptListener = webView.mtCommandScriptListener
                commandScriptListener?.onReceivedTitle(webView, model.title)
                val protocol = handlerCode
                val meta = Meta(params = model)
                val result = WebViewResult<NavigationBarTitleData>(protocol, meta)
                val json = GsonHelper.getInstance().toJson(result)
                doJsPostMessage("javascript:MTJs.postMessage($json);")
            }
        })
        return true
    }

    override fun isNeedProcessInterval(): Boolean {
        return true
    }

    class NavigationBarTitleData : UnProguard {
        @SerializedName("title")
        var title: String = ""
    }
}
