/*
 * Handles the page's show and hide toast requests by building a native toast view and displaying
 * it either as a PopupWindow or, when the mask flag is set, as a DialogFragment. Every execute
 * first dismisses whatever toast the shared companion reference still points to. For a show
 * request it then parses ToastData, lets the web view's command listener take over, and otherwise
 * picks an image, icon-font or plain layout. Each show path ends in showDialogFragment or the
 * PopupWindow showToast, which record the new toast so the next call or a timer can dismiss it.
 * Both branches answer the page with a JSON result through doJsPostMessage.
 */
package com.renvozo.webview.protocol

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.bumptech.glide.Glide
import com.google.gson.annotations.SerializedName
import com.renvozo.webview.R
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.UnProguard
import com.renvozo.webview.utils.Utils

import java.lang.ref.WeakReference

import display.DensityUtils

class ToastProtocol(activity: Activity, commonWebView: CommonWebView, protocol: Uri) : MTScript(activity, commonWebView, protocol) {
    companion object {
        const val PROTOCOL_SHOW = "showToast"

        const val PROTOCOL_HIDE = "hideToast"

        /**
         * Shared by all instances, so at most one toast is tracked at a time; it holds either a
         * DialogFragment or a PopupWindow, weakly, so this reference alone does not keep the toast
         * alive.
         */
        var toastWeakReference: WeakReference<Any>? = null

        /**
         * Title width in pixels at or above which the plain toast switches to the multi-line
         * background.
         */
        val maxTextWidth = DensityUtils.dp2px(192f)
    }

    /**
     * Parsed from the request's parameters; fields absent from the JSON keep the defaults declared
     * here.
     */
    class ToastData : UnProguard {
        @SerializedName("title")
        var title: String = ""
        @SerializedName("icon")
        var icon: String = ""
        @SerializedName("image")
        var image: String = ""
        /**
         * Milliseconds the toast stays up, read by both the popup timer and ToastFragment.
         */
        @SerializedName("duration")
        var duration: Int = 1500
        /**
         * True routes the toast through a DialogFragment instead of a PopupWindow.
         */
        @SerializedName("mask")
        var mask = false

        override fun toString(): String {
            return "ToastData(title=$title, icon=$icon, image=$image, duration=$duration, mask=$mask)"
        }
    }

    override fun execute(): Boolean {
        // Runs for show and hide alike, so a new toast always replaces the previous one and a hide
        // request clears it before the listener is told.
        hideToast()
        val uri = getProtocolUri()
        // Any host other than showToast, hideToast included, takes the hide branch.
        if (PROTOCOL_SHOW == uri.host) {
            requestParams(object : MTScriptParamsCallback<ToastData>(ToastData::class.java) {
                override fun onReceiveValue(data: ToastData) {
                    getWebView()?.let { webView ->
                        // An empty title shows nothing but still gets the result below.
                        if (!data.title.isNullOrEmpty()) {
                            Utils.d(PROTOCOL_SHOW, "onReceiveValue: $data")
                            var hasHandled = false
                            // A listener returning true means it displayed the toast itself, so
                            // none of the built-in layouts is used.
                            webView.getMTCommandScriptListener()?.let { listener ->
                                hasHandled = listener.showToast(data)
                            }
                            if (!hasHandled) {
                                // Image wins over icon when both are set; with neither, the plain
                                // text layout is used.
                                if (!data.image.isNullOrEmpty()) {
                                    showToast(webView.context, data.image, data)
                                } else if (!data.icon.isNullOrEmpty()) {
                                    showIconToast(webView.context, data.icon, data)
                                } else {
                                    showToast(webView.context, data)
                                }
                            }
                        }
                        // The parsed ToastData goes back inside Meta together with the handler
                        // code.
                        val webViewResult = WebViewResult<Any>(getHandlerCode(), Meta(data = data))
                        val json = GsonHelper.getInstance().toJson(webViewResult)
                        doJsPostMessage("javascript:MTJs.postMessage($json);")
                    }
                }
            })
        } else {
            // Only the listener is told here; the built-in toast was already dismissed by
            // hideToast at the top of execute.
            webView?.getMTCommandScriptListener()?.hideToast()
            val webViewResult = WebViewResult<Any>(getHandlerCode(), Meta())
            val json = GsonHelper.getInstance().toJson(webViewResult)
            doJsPostMessage("javascript:MTJs.postMessage($json);")
        }
        return true
    }

    override fun isNeedProcessInterval(): Boolean {
        return false
    }

    /**
     * Dismisses whichever kind of toast is stored; the reference is cleared only when its referent
     * is still alive, and a collected one is left as an empty reference that later calls skip.
     */
    private fun hideToast() {
        toastWeakReference?.let { weakReference ->
            weakReference.get()?.let { instance ->
                when (instance) {
                    is DialogFragment -> instance.dismissAllowingStateLoss()
                    is PopupWindow -> try {
                        instance.dismiss()
                    } catch (e: Exception) {
                    }
                }
                toastWeakReference = null
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showToast(context: Context, data: ToastData) {
        val view = LayoutInflater.from(context).inflate(R.layout.webview_toast, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_content)
        // The title is measured with the title view's paint, and the result only picks the
        // background drawable.
        if (tvTitle.paint.measureText(data.title) >= maxTextWidth) {
            view.setBackgroundResource(R.drawable.web_view_toast_mutil_line_bg)
        } else {
            view.setBackgroundResource(R.drawable.web_view_toast_bg)
        }
        tvTitle.text = data.title

        // Without a FragmentActivity the inflated view is dropped and nothing is shown, while
        // execute still posts its result.
        val activity = getActivity() ?: return
        if (activity !is FragmentActivity) return

        if(data.mask) {
            showDialogFragment(activity, view, data)
        } else {
            showToast(activity, view, data)
        }
    }

    private fun showDialogFragment(activity: FragmentActivity, view: View, data: ToastData) {
        // Its own timer in onCreateView dismisses it after the duration.
        val toastFragment = ToastFragment(view, data)
        toastFragment.show(activity.supportFragmentManager, PROTOCOL_SHOW)
        // Stored after show so the next execute can dismiss it.
        toastWeakReference = WeakReference(toastFragment)
    }

    private fun showToast(activity: FragmentActivity, view: View, data: ToastData) {
        val webView = getWebView() ?: return
        // The transparent background leaves the look of the toast to the layout's own drawable.
        val popupWindow = PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Recorded before the timer is posted, so the identity check below can recognise this
        // popup.
        toastWeakReference = WeakReference(popupWindow)
        // Dismisses the current toast if the activity is destroyed before the timer fires, then
        // unregisters itself.
        val observer = object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                hideToast()
                activity.lifecycle.removeObserver(this)
            }
        }
        activity.lifecycle.addObserver(observer)
        // After the duration this dismisses this toast if it is still current and drops the
        // destroy observer.
        view.postDelayed({
            // Identity comparison keeps an older timer from closing a newer toast: toast A shown,
            // toast B shown 500 ms later, A's timer finds B stored and does nothing.
            if (toastWeakReference?.get() === popupWindow) {
                hideToast()
            }
            activity.lifecycle.removeObserver(observer)
        }, data.duration.toLong())
        // Anchor the popup on the activity's content view when the web view sits inside it
        var parent: ViewGroup? = webView.parent as ViewGroup?
        while (null != parent) {
            if (parent.id == android.R.id.content) {
                break
            }
            parent = parent.parent as ViewGroup?
        }
        // If no ancestor had the content id the loop leaves parent null, and the web view itself
        // anchors the centred popup.
        popupWindow.showAtLocation(parent ?: webView, Gravity.CENTER, 0, 0)
    }

    @SuppressLint("InflateParams")
    private fun showIconToast(context: Context, icon: String, data: ToastData) {
        val view = LayoutInflater.from(context).inflate(R.layout.webvew_toast_with_icon, null)
        val ivIcon = view.findViewById<TextView>(R.id.tv_icon)
        val iconFont = Typeface.createFromAsset(context.assets, "fonts/webview_icomoon.ttf")
        ivIcon.typeface = iconFont
        ivIcon.text = icon
        val layoutParams = ivIcon.layoutParams as ViewGroup.MarginLayoutParams
        val textSize = ivIcon.textSize
        // The top margin equals the icon font's descent at the view's text size.
        layoutParams.topMargin = getMarginTop(textSize, iconFont)

        val tvTitle = view.findViewById<TextView>(R.id.tv_content)
        tvTitle.text = data.title

        val activity = getActivity() ?: return
        if (activity !is FragmentActivity) return

        if(data.mask) {
            showDialogFragment(activity, view, data)
        } else {
            showToast(activity, view, data)
        }
    }

    @SuppressLint("InflateParams")
    private fun showToast(context: Context, image: String?, data: ToastData) {
        val view = LayoutInflater.from(context).inflate(R.layout.webvew_toast_with_image, null)
        val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)

        // Glide loads the image asynchronously into the view, so the toast can appear before the
        // picture does.
        Glide.with(ivIcon).load(image).into(ivIcon)

        val tvTitle: TextView = view.findViewById(R.id.tv_content)
        tvTitle.text = data.title

        val activity = getActivity() ?: return
        if (activity !is FragmentActivity) return

        if(data.mask) {
            showDialogFragment(activity, view, data)
        } else {
            showToast(activity, view, data)
        }
    }

    /**
     * Builds a throwaway Paint with the same typeface and size and returns the font's descent
     * truncated to whole pixels; a descent of 7.8 gives 7.
     */
    private fun getMarginTop(textSize: Float, iconFont: Typeface): Int {
        val paint = Paint()
        paint.typeface = iconFont
        paint.textSize = textSize
        val metrics = paint.fontMetrics
        return metrics.descent.toInt()
    }

    /**
     * Both fields are nullable because the no-arg constructor, which the framework uses when it
     * recreates the fragment, passes nulls.
     */
    class ToastFragment(private val contentView: View?, private val model: ToastData?) : DialogFragment() {

        constructor() : this(null, null)

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            // A recreated instance has no view to show, so it dismisses itself at once.
            if (contentView == null) {
                dismissAllowingStateLoss()
            } else {
                // Mirrors the popup timer, using the request's duration or 1500 ms when there is
                // no model.
                contentView.postDelayed({
                    dismissAllowingStateLoss()
                }, model?.duration?.toLong() ?: 1500L)
            }
            return contentView
        }

        override fun onStart() {
            super.onStart()
            // 点灰色地方不退出
            isCancelable = false
            val dialog = dialog
            dialog?.setCanceledOnTouchOutside(false)
            val window = dialog?.window ?: return
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // A zero dim amount leaves the page behind undarkened.
            window.attributes.dimAmount = 0.0f
            window.attributes.gravity = Gravity.CENTER
            // Assigning the attributes back is what pushes the changed values to the window.
            window.attributes = window.attributes
        }

    }
}
