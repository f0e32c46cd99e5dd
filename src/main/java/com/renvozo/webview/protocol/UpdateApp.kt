/*
 * Shows an update prompt for the page's updateApp request and then reports back to it. execute
 * first offers the prompt to the web view's command listener; only when there is no listener or it
 * returns false does the built-in UpdateDialogFragment appear, whose confirm button opens the app
 * market for this package. The page gets its empty result as soon as the dialog is shown, not
 * after the user chooses.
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
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.renvozo.webview.R
import com.renvozo.webview.core.CommonWebView
import com.renvozo.webview.mtscript.MTScript
import com.renvozo.webview.utils.GsonHelper
import com.renvozo.webview.utils.Utils

class UpdateApp(activity: Activity, val commonWebView: CommonWebView, protocol: Uri) : MTScript(activity, commonWebView, protocol) {
    companion object {
        const val PROTOCOL = "updateApp"
    }

    override fun execute(): Boolean {
        // Stays false when there is no listener, so null and false both fall through to the
        // built-in dialog.
        var showed = false
        commonWebView.getMTCommandScriptListener()?.showUpdateAppDialog()?.let {
            showed = it
        }
        if (!showed) {
            // With no activity nothing is shown or posted and execute returns false; a
            // non-fragment activity returns true, also without posting.
            val activity = getActivity() ?: return false
            if (activity !is FragmentActivity) return true
            UpdateDialogFragment().show(activity.supportFragmentManager, "UpdateDialogFragment")
        }

        val webViewResult = WebViewResult<Any>(getHandlerCode(), Meta())
        val json = GsonHelper.getInstance().toJson(webViewResult)
        doJsPostMessage("javascript:MTJs.postMessage($json);")
        return true
    }

    override fun isNeedProcessInterval(): Boolean {
        return true
    }

    class UpdateDialogFragment : DialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            // Reuses the confirm dialog layout with the title hidden and upgrade texts on both
            // buttons.
            val view = inflater.inflate(R.layout.webview_confirm_dialog, container, false)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            tvTitle.visibility = View.GONE
            val tvContent = view.findViewById<TextView>(R.id.tv_content)
            tvContent.text = getString(R.string.webivew_upgrade_content)

            val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
            tvConfirm.text = getString(R.string.webivew_goto_upgrade)
            tvConfirm.setTextColor(0xffffffff.toInt())
            tvConfirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the store listing for the running app's own package, then closes the
                    // dialog.
                    Utils.startAppMarket(v.context, v.context.packageName)
                    dismissAllowingStateLoss()
                }
            })

            val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            // The ?. calls let a layout without a cancel view still work, leaving only the confirm
            // button.
            tvCancel?.text = getString(R.string.webivew_not_upgrade)
            tvCancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismissAllowingStateLoss()
                }
            })

            return view
        }

        override fun onStart() {
            super.onStart()
            val dialog = getDialog()
            if (dialog != null) {
                val window = dialog.getWindow()
                if (window != null) {
                    val params = window.getAttributes()
                    val systemResources = Resources.getSystem()
                    val screenWidth = systemResources.displayMetrics.widthPixels
                    // Width is 280/360 of the system display width with integer division: 1080 px
                    // gives 1080 * 280 / 360 = 840 px.
                    params.width = screenWidth * 280 / 360
                    window.setAttributes(params)
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }
        }
    }
}
