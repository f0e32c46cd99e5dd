/*
 * Shows an H5 banner in a list cell, hosting a NestedChildWebView with a loading image laid over
 * it. The constructor finds the views, reads the screen width and sets up the web view once. That
 * setup turns zoom off and adds a JsCommandRouter for script commands. It also adds a listener
 * that hides the loading image on closeLoading and turns count commands into analytics events,
 * plus a chrome client that hides the image at full progress. bindBanner sizes both views from the
 * screen width and the banner ratio, and reloads only when the URL changes, so rebinding the same
 * banner keeps the page. onWebViewShown and onWebViewHidden send a visibility event to the page.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.meitupic.framework.js.JsCommandRouter
import com.renvozo.meitupic.framework.web.MTCommonWebView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.H5BannerBean
import com.renvozo.mtcommunity.widget.NestedChildWebView
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.listener.SimpleCommonWebViewListener
import com.renvozo.webview.utils.UnProguard
import com.tencent.smtt.sdk.WebView
import display.DensityUtils
import app.webview.WebViewParamParser

class WebBannerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var webView: NestedChildWebView? = null
    protected var loadingView: ImageView
    private var jsBridge: JsCommandRouter? = null

    private val bannerWidth: Int
    /**
     * Width-to-height ratio of the banner. 2.3364 is used whenever the bean's ratio is 0.
     */
    private var bannerRatio: Float = 2.3364F

    private val jsEventHandler: WebViewParamParser

    init {
        webView = itemView.findViewById(R.id.feed_banner_webView)
        loadingView = itemView.findViewById(R.id.iv_feed_banner_loading)
        bannerWidth = DensityUtils.getScreenWidth()
        // The parser is bound to this web view and decodes the parameters of count commands.
        jsEventHandler = WebViewParamParser(webView)
        initWebView()
    }

    private fun initWebView() {
        webView!!.setErrorLayoutId(com.renvozo.framework.R.layout.meitu_gdpr__guide_webview_no_network)
        webView!!.settings.builtInZoomControls = false
        webView!!.settings.setSupportZoom(false)
        webView!!.settings.setDisplayZoomControls(false)
        // The cast throws unless the itemView context is an Activity, so this holder must be
        // created inside one.
        val activity = itemView.context as Activity
        jsBridge = JsCommandRouter(activity, webView)

        webView!!.setCommonWebViewListener(object : SimpleCommonWebViewListener() {
            override fun onPageSuccess(view: WebView?, url: String?) {
                super.onPageSuccess(view, url)
            }

            override fun onPageError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onPageError(view, errorCode, description, failingUrl)
            }

            // The router sees every command first, and its result is returned, except for
            // closeLoading, which always returns true.
            override fun onInterruptExecuteScript(webView: CommonWebView?, uri: Uri?): Boolean {
                val flag = jsBridge!!.handleCommand(webView, uri)
                // A null uri throws here, after the router has already been called.
                when (uri!!.host) {
                    "closeLoading" -> {
                        loadingView.visibility = View.GONE
                        return true
                    }
                    "count" -> {
                        // The command parameters are parsed into WebBannerModel. A null model
                        // produces no event.
                        jsEventHandler.parseWithModel<WebBannerModel>(uri, object : WebViewParamParser.ModelCallback<WebBannerModel>(WebBannerModel::class.java) {
                            override fun onModelParsed(model: WebBannerModel?) {
                                if (model == null) {
                                    return
                                }
                                val params = arrayListOf<EventParam.Param>()
                                // If eventId is null, Kotlin's toString on it yields the text
                                // "null", which is sent as the id.
                                params.add(EventParam.Param("id", model.eventId.toString()))

                                // Type "1" tracks specialday_exp, adding a number parameter when
                                // attributes is non-empty. Type "2" tracks specialday_click. Any
                                // other type sends nothing.
                                when (model.type) {
                                    "1" -> {
                                        model.attributes?.apply {
                                            if (!isEmpty()) {
                                                // If the key is absent, get returns null, and that
                                                // null is passed on as the parameter value.
                                                val number = get("number")
                                                params.add(EventParam.Param("number", number))
                                            }
                                        }
                                        PageTracker.getInstance().trackEventWithId(
                                                1, 9999,
                                                "specialday_exp", 0, 1, params)
                                    }
                                    "2" -> {
                                        PageTracker.getInstance().trackEventWithId(1, 9999,
                                                "specialday_click", 0, 1, params)
                                    }
                                }
                            }

                        })
                    }
                }
                return flag
            }

            override fun onInterruptDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long): Boolean {
                return super.onInterruptDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
            }
        })
        webView!!.setWebChromeClient(object : MTCommonWebView.TitleChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The loading image hides at 100 percent progress even if the page never sends
                // closeLoading.
                if (newProgress == 100 && loadingView.visibility == View.VISIBLE) {
                    loadingView.visibility = View.GONE
                }
            }
        })
    }

    fun bindBanner(context: Context, bean: H5BannerBean?) {
        if (bean == null) {
            return
        }
        // A ratio of 0 falls back to the default ratio.
        bannerRatio = if (bean.ratio != 0f) bean.ratio else 2.3364F
        // Height is the screen width divided by the ratio, truncated. Example: a width of 1080
        // with the default ratio gives 1080 / 2.3364 ≈ 462.25, so 462 pixels.
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (bannerWidth / bannerRatio).toInt())
        webView!!.layoutParams = layoutParams
        loadingView.layoutParams = layoutParams
        // The loading image is shown again and the page reloads only for a different URL. The same
        // URL keeps the current page and the loading image's visibility.
        if (bean.url != webView!!.url) {
            loadingView.visibility = View.VISIBLE
            webView!!.loadUrl(bean.url)
        }
    }

    fun onWebViewShown() {
        // Dispatches the event through the page's MTJs object. If webView is null, nothing is
        // sent.
        webView?.loadUrl("javascript:MTJs.dispatchEvent('webviewVisibilityChange',{visible:true,data:{}})")
    }

    fun onWebViewHidden() {
        webView?.loadUrl("javascript:MTJs.dispatchEvent('webviewVisibilityChange',{visible:false,data:{}})")
    }

    /**
     * Filled by WebViewParamParser from count commands. attributes may carry a number entry used
     * for type "1".
     */
    class WebBannerModel : UnProguard {
        var eventId: String? = null
        var type: String? = null
        var attributes: HashMap<String, String>? = null
    }
}
