/*
 * Turns debug mode on or off from an enableDebug parameter. It notifies the command listener, sets
 * WebView contents debugging and sets CommonWebView's write-log flag, then replies to the page.
 * The reply is built in a runnable posted to the web view and reads the flag back with isWriteLog,
 * so the page gets the value actually stored rather than the one requested.
 */
package com.renvozo.webview.protocol

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.google.gson.annotations.SerializedName
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.UnProguard
import java.util.HashMap

class SwitchDebugProtocol(
    activity: Activity,
    commonWebView: CommonWebView,
    protocolUri: Uri
) : MTScript(activity, commonWebView, protocolUri) {
    companion object {
        const val PROTOCOL = "setEnableDebug"
    }

    override fun execute(): Boolean {
        requestParams(object :
            MTScriptParamsCallback<SwitchDebugData>(SwitchDebugData::class.java) {
            override fun onReceiveValue(model: SwitchDebugData) {
                val webView = webView ?: return
                val commandScriptListener = webView.mtCommandScriptListener
                commandScriptListener?.enableDebug(model.enableDebug)
                // setWebContentsDebuggingEnabled is static, so it applies to every WebView in the
                // process, not only this one.
                WebView.setWebContentsDebuggingEnabled(model.enableDebug)
                CommonWebView.setWriteLog(model.enableDebug)
                webView.post {
                    val extra = HashMap<String, Any?>()
                    val enableDebug = CommonWebView.isWriteLog()
                    extra["enableDebug"] = enableDebug
                    val protocol = handlerCode
                    val meta = Meta(params = model)
                    val result = WebViewResult(protocol, meta, extra)
                    val json = GsonHelper.getInstance().toJson(result)
                    doJsPostMessage("javascript:MTJs.postMessage($json);")
                }
            }
        })
        return true
    }

    override fun isNeedProcessInterval(): Boolean {
        return false
    }

    class SwitchDebugData : UnProguard {
        /**
         * When the parameters lack this key, the field stays false and debugging is switched off.
         */
        @SerializedName("enableDebug")
        var enableDebug: Boolean = false
    }
}
