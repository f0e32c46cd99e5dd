/*
 * Shows or hides a loading indicator on behalf of page script, choosing the action by the URI
 * host. A showLoading request reads LoadingData and, unless the web view's command listener
 * handles it, shows either a masked LoadingFragment or an unmasked PopupWindow centred over the
 * content container. Showing one kind of indicator hides the other. Both are kept in
 * companion-level weak references shared by every instance, so a later hideLoading command,
 * arriving in a new LoadingProtocol, can find and dismiss them. Each command answers the page with
 * a JavaScript message carrying its handler code.
 */
package com.renvozo.webview.protocol

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.annotations.SerializedName
import com.renvozo.webview.R
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.UnProguard
import java.lang.ref.WeakReference

class LoadingProtocol(activity: Activity, commonWebView: CommonWebView, protocol: Uri) : MTScript(activity, commonWebView, protocol) {

    companion object {
        //显示Loading
        const val PROTOCOL_SHOW = "showLoading"
        //隐藏Loading
        const val PROTOCOL_HIDE = "hideLoading"

        /**
         * Shared across instances because show and hide arrive as separate commands; weak so a
         * dismissed indicator can be collected.
         */
        private var loadingFragmentWeak: WeakReference<LoadingFragment>? = null

        private var loadingPopupWindowWeak: WeakReference<PopupWindow>? = null

    }

    override fun isNeedProcessInterval(): Boolean {
        return true
    }

    override fun execute(): Boolean {
        val protocolUri = protocolUri
        val host = protocolUri.host
        if (PROTOCOL_SHOW == host) {
            requestParams(object : MTScript.MTScriptParamsCallback<LoadingData>(LoadingData::class.java) {
                override fun onReceiveValue(model: LoadingData) {
                    val activity = activity ?: return
                    // The web view, here used as a ViewGroup, is the starting anchor for the
                    // popup.
                    var contentView: ViewGroup = webView ?: return
                    if (activity !is FragmentActivity) {
                        return
                    }
                    val scriptListener = webView?.mtCommandScriptListener
                    if (scriptListener == null || !scriptListener.showLoading(model)) {
                        // Prefer the activity's content container as the popup anchor
                        var parent = contentView.parent as ViewGroup?
                        while (parent != null) {
                            if (parent.id == android.R.id.content) {
                                contentView = parent
                                break
                            }
                            parent = parent.parent as ViewGroup?
                        }

                        // mask true uses a dialog fragment with its own window; mask false uses a
                        // popup placed over contentView.
                        if (model.mask) {
                            showLoadingFragment(activity, model)
                        } else {
                            showLoadingPopupWindow(activity, contentView, model)
                        }
                    }
                    // Sent after the show attempt on every path that reaches here, including when
                    // the listener handled the request, and the request data is echoed back in the
                    // meta.
                    val result = WebViewResult<Any?>(handlerCode, Meta(data = model))
                    doJsPostMessage("javascript:MTJs.postMessage(${GsonHelper.getInstance().toJson(result)});")
                }
            })
        } else if (PROTOCOL_HIDE == host) {
            // Clears both built-in indicators and notifies the listener, because a hide command
            // does not know which one was used.
            hideLoadingFragment()
            hideLoadingPopupWindow()
            webView?.mtCommandScriptListener?.hideLoading()
            val result = WebViewResult<Any?>(handlerCode, Meta())
            doJsPostMessage("javascript:MTJs.postMessage(${GsonHelper.getInstance().toJson(result)});")
        }
        return true
    }

    private fun showLoadingFragment(activity: FragmentActivity, data: LoadingData) {
        hideLoadingPopupWindow()
        // A fragment that is still alive is reused; a new one is built with this data only when
        // none is held.
        var loadingFragment = loadingFragmentWeak?.get()
        if (loadingFragment == null) {
            loadingFragment = LoadingFragment(data)
            loadingFragmentWeak = WeakReference(loadingFragment)
        }
        // An already added fragment only has its text swapped instead of being shown again.
        if (!loadingFragment.isAdded) {
            loadingFragment.show(activity.supportFragmentManager, PROTOCOL_SHOW)
        } else {
            loadingFragment.updateContent(data)
        }
    }

    private fun showLoadingPopupWindow(activity: FragmentActivity, contentView: ViewGroup, data: LoadingData) {
        hideLoadingFragment()
        var window = loadingPopupWindowWeak?.get()
        if (window == null) {
            // Built once and reused across show calls while the weak reference still holds it.
            val inflate = LayoutInflater.from(activity).inflate(R.layout.webview_loading_dialog, contentView, false)
            window = PopupWindow(inflate, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingPopupWindowWeak = WeakReference(window)
            // Dismisses the popup when the activity is destroyed; the dismiss listener removes the
            // observer again, so it is registered only while this popup exists.
            val observer = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    hideLoadingPopupWindow()
                }
            }
            activity.lifecycle.addObserver(observer)
            window.setOnDismissListener { activity.lifecycle.removeObserver(observer) }
        }
        // The title is updated on every call, even when the popup is already showing.
        window.contentView.findViewById<TextView>(R.id.tv_content).text = data.title

        if (!window.isShowing) {
            window.showAtLocation(contentView, Gravity.CENTER, 0, 0)
        }
        // While the popup is up, the back key on the web view dismisses it; the handler returns
        // true only when a showing popup was dismissed, so otherwise the key passes on.
        webView?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return hideLoadingPopupWindow()
                }
                return false
            }
        })
    }

    private fun hideLoadingPopupWindow(): Boolean {
        // The key listener is cleared first, even when no popup is held.
        webView?.setOnKeyListener(null)
        val popupWindow = loadingPopupWindowWeak?.get() ?: return false
        var dismissed = false
        if (popupWindow.isShowing) {
            dismissed = true
            popupWindow.dismiss()
        }
        // The reference is dropped even if the popup was not showing, so the next show builds a
        // fresh popup.
        loadingPopupWindowWeak = null
        return dismissed
    }

    private fun hideLoadingFragment() {
        loadingFragmentWeak?.get()?.let {
            // dismissAllowingStateLoss lets a hide that arrives after the activity saved its state
            // go through without throwing.
            it.dismissAllowingStateLoss()
        }
        loadingFragmentWeak = null
    }


    /**
     * Filled by Gson from the page's parameters; with mask false by default, the popup path is the
     * default.
     */
    class LoadingData : UnProguard {
        //是否显示透明蒙层，防止触摸穿透，默认是 false
        @SerializedName("mask")
        var mask: Boolean = false

        //提示的内容
        @SerializedName("title")
        var title: String = ""
    }

    /**
     * The null model is the state after recreation through the no-argument constructor, handled by
     * dismissing at once; neither the back key nor outside taps can close it, and its window is
     * not dimmed.
     */
    class LoadingFragment(private val model: LoadingData? = null) : DialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            if (model == null) {
                dismissAllowingStateLoss()
                return null
            }

            val rootView = inflater.inflate(R.layout.webview_loading_dialog, container, false)
            rootView.findViewById<TextView>(R.id.tv_content).text = model.title
            isCancelable = false
            dialog?.setCanceledOnTouchOutside(false)
            return rootView
        }

        override fun onStart() {
            super.onStart()
            val window: Window = dialog?.window ?: return

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val params = window.attributes
            params.dimAmount = 0f
            window.attributes = params
        }

        /**
         * Does nothing when the view has not been created yet.
         */
        fun updateContent(model: LoadingData) {
            view?.findViewById<TextView>(R.id.tv_content)?.let {
                it.text = model.title
            }
        }
    }
}
