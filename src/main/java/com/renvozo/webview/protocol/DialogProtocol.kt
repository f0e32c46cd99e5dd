/*
 * Shows a modal dialog that page script asks for, and reports back to the page which button was
 * pressed. execute reads the request into DialogData and first offers it to the web view's command
 * listener. The built-in CommonDialogFragment is shown only when there is no listener or the
 * listener returns false. Both paths answer through onResult, which posts a JavaScript message
 * with the handler code, the original request data and the confirm/cancel flags. The fragment's
 * handleDismissCallback flag makes a button press report once, while any other teardown of its
 * view reports a cancel.
 */
package com.renvozo.webview.protocol

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.annotations.SerializedName
import com.renvozo.webview.R
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.listener.MTCommandScriptListener
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.UnProguard

class DialogProtocol(activity: Activity, commonWebView: CommonWebView, protocol: Uri) : MTScript(activity, commonWebView, protocol), MTCommandScriptListener.OnModalCallback {

    companion object {
        const val PROTOCOL = "showModal"
    }

    override fun isNeedProcessInterval(): Boolean {
        return false
    }

    override fun execute(): Boolean {
        // Parameters arrive later through the callback, so execute returns true at once without
        // waiting for the dialog or the user's choice.
        requestParams(object : MTScript.MTScriptParamsCallback<DialogData>(DialogData::class.java) {
            override fun onReceiveValue(model: DialogData) {
                val activity = activity ?: return
                // A plain Activity has no support fragment manager, so the request is dropped and
                // the page gets no reply.
                if (activity !is FragmentActivity) {
                    return
                }
                val scriptListener = webView?.mtCommandScriptListener
                // The listener gets the first chance; because this protocol is passed as the
                // callback, a custom modal must call onResult itself to answer the page.
                if (scriptListener == null || !scriptListener.showModal(model, this@DialogProtocol)) {
                    CommonDialogFragment(model, this@DialogProtocol).show(activity.supportFragmentManager, PROTOCOL)
                }
            }
        })
        return true
    }

    override fun onResult(modal: DialogData, confirmed: Boolean) {
        // The two flags are always opposite, e.g. a confirm press sends
        // {"confirm":true,"cancel":false}.
        val result = mutableMapOf("confirm" to confirmed, "cancel" to !confirmed)
        // The request data is echoed back in the meta, next to the handler code, so the page can
        // match the answer to its modal.
        val webViewResult = WebViewResult<MutableMap<String, Boolean>>(handlerCode, Meta(data = modal), result)
        doJsPostMessage("javascript:MTJs.postMessage(${GsonHelper.getInstance().toJson(webViewResult)});")
    }


    /**
     * Both arguments default to null, which is the state after the system recreates the fragment
     * through its no-argument constructor; onCreateView then dismisses it at once.
     */
    class CommonDialogFragment(private val model: DialogData? = null, private val dialogProtocol: DialogProtocol? = null) : DialogFragment() {

        /**
         * Stays true until a button has reported; onDestroyView reads it so that a back key,
         * outside touch or recreation still reports a cancel, and a button press is not reported
         * twice.
         */
        private var handleDismissCallback = true

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            if (model == null) {
                dismissAllowingStateLoss()
                return null
            }
            // The single-button layout may lack tv_cancel, which is why the cancel view is looked
            // up with a safe call below.
            val rootView: View = if (model.showCancel) {
                inflater.inflate(R.layout.webview_confirm_dialog, container, false)
            } else {
                inflater.inflate(R.layout.webview_single_confirm_dialog, container, false)
            }
            val tvTitle = rootView.findViewById<TextView>(R.id.tv_title)
            tvTitle.text = model.title

            val tvContent = rootView.findViewById<TextView>(R.id.tv_content)
            tvContent.text = model.content

            val tvConfirm = rootView.findViewById<TextView>(R.id.tv_confirm)
            // An empty confirmText keeps the label set in the layout.
            if (model.confirmText.isNotEmpty()) {
                tvConfirm.text = model.confirmText
            }
            // A color string that cannot be parsed, such as an empty one, falls back to the default
            // color.
            tvConfirm.setTextColor(parseColorOrDefault(model.confirmColor, DialogData().confirmColor))
            tvConfirm.setOnClickListener {
                dialogProtocol?.onResult(model, true)
                // Cleared before dismissing so that onDestroyView does not send a second, cancel
                // result.
                handleDismissCallback = false
                dismissAllowingStateLoss()
            }

            rootView.findViewById<TextView>(R.id.tv_cancel)?.let {
                if (model.cancelText.isNotEmpty()) {
                    it.text = model.cancelText
                }
                it.setTextColor(parseColorOrDefault(model.cancelColor, DialogData().cancelColor))
                it.setOnClickListener {
                    cancel()
                    handleDismissCallback = false
                    dismissAllowingStateLoss()
                }
            }
            // maskClosable governs taps outside the dialog, while back governs whether the back
            // key can cancel it.
            dialog?.setCanceledOnTouchOutside(model.maskClosable)
            isCancelable = model.back
            return rootView
        }

        private fun cancel() {
            model ?: return
            dialogProtocol ?: return
            dialogProtocol.onResult(model, false)
        }

        /**
         * A null color uses the default directly; a string that Color.parseColor rejects also
         * falls back to the default, which is one of DialogData's own hex values.
         */
        private fun parseColorOrDefault(color: String?, defaultColor: String): Int {
            return try {
                Color.parseColor(color ?: defaultColor)
            } catch (e: RuntimeException) {
                Color.parseColor(defaultColor)
            }
        }

        override fun onDestroyView() {
            if (handleDismissCallback) {
                cancel()
            }
            super.onDestroyView()
        }

        override fun onStart() {
            super.onStart()
            val window: Window = dialog?.window ?: return

            val params = window.attributes
            // Width is 280/360 of the full screen width from system metrics, e.g. 1080 px gives
            // 840 px.
            model?.let { dialogData ->
                params.width = Resources.getSystem().displayMetrics.widthPixels * 280 / 360
                if (dialogData.mask) {
                    // Only the alpha channel of maskColor is used, as the dim amount: the default
                    // #2D000000 has alpha 0x2D = 45, giving 45/255 ≈ 0.18.
                    val dimAmount = Color.alpha(parseColorOrDefault(dialogData.maskColor, DialogData().maskColor))
                    params.dimAmount = dimAmount / 255f
                } else {
                    params.dimAmount = 0f
                }
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            window.attributes = params
        }
    }

    /**
     * Filled by Gson from the page's parameters; any field missing from the JSON keeps its default
     * here, and those defaults also serve as the fallback colors above.
     */
    class DialogData : UnProguard {
        //提示的标题
        @SerializedName("title")
        var title: String = ""

        //提示内容
        @SerializedName("content")
        var content: String = ""

        //是否显示取消按钮，默认为 true
        @SerializedName("showCancel")
        var showCancel: Boolean = true

        //取消按钮的文字
        @SerializedName("cancelText")
        var cancelText: String = ""

        //取消按钮的文字颜色
        @SerializedName("cancelColor")
        var cancelColor: String = "#000000"

        //确定按钮的文字
        @SerializedName("confirmText")
        var confirmText: String = ""

        //确定按钮的文字颜色
        @SerializedName("confirmColor")
        var confirmColor: String = "#576B95"

        //是否显示蒙层，默认为 true
        @SerializedName("mask")
        var mask: Boolean = true

        //遮罩层能否点击默认 true
        @SerializedName("maskClosable")
        var maskClosable: Boolean = true

        //遮罩层颜色，颜色值带 alpha 通道
        @SerializedName("maskColor")
        var maskColor: String = "#2D000000"

        //是否能手动点击返回关闭弹窗默认 true
        @SerializedName("back")
        var back: Boolean = true
    }

}
