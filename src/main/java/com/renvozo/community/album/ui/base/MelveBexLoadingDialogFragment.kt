/*
 * Loading dialog whose text can be set from a string or a string resource, either before or after
 * its view exists. message and messageRes hold the latest request, each setter clears the other,
 * and onViewCreated replays whichever is set into melveBexLoadingMessage. An empty request hides
 * the text view.
 */
package com.renvozo.community.album.ui.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.renvozo.community.album.R

/**
 * 通用 Loading 弹窗，可显示文字或字符串资源提示。
 */
open class MelveBexLoadingDialogFragment : MelveBexBaseDialogFragment() {

    /** findViewById 查询缓存。 */
    private val viewCache = mutableMapOf<Int, View?>()

    private val layoutRes: Int = R.layout.private_album_common_loading_dialog

    private var messageRes: Int = 0

    private var message: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is non-null here while the fragment shows as a dialog; the call clears any dialog
        // title.
        dialog!!.setTitle(null)
        val pendingMessage = message
        // message wins when both are set, though the setters keep only one of them set at a time.
        if (pendingMessage != null) {
            showMessage(pendingMessage)
        } else if (messageRes != 0) {
            showMessageRes(messageRes)
        }
    }

    override fun getLayoutId() = layoutRes

    fun showMessageRes(@StringRes messageRes: Int) {
        if (messageRes == 0) {
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.let {
                it.setText(messageRes)
            }
        }
        // The request is stored even when view is null, so onViewCreated can apply it later.
        message = null
        this.messageRes = messageRes
    }


    fun showMessage(message: String?) {
        // Blank text, such as spaces only, is hidden just like null.
        if (message.isNullOrBlank()) {
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.melveBexLoadingMessage)?.text = message
        }
        messageRes = 0
        this.message = message
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
