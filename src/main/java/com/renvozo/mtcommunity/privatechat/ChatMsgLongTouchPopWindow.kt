/*
 * Shows a small fixed-size popup with copy and delete actions for a chat message, inflating one of
 * two layouts depending on isDown. Both action views share one click listener, which reports the
 * matching OnOperationListener constant to the registered listener and then dismisses the popup.
 * Callers set a listener and then place the popup at absolute coordinates with showAt.
 */
package com.renvozo.mtcommunity.privatechat

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.renvozo.library.application.BaseApplication
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.mtcommunity.R
import com.renvozo.pug.core.PugLog
import display.DensityUtils

class ChatMsgLongTouchPopWindow(context: Context, isDown: Boolean, isCopyable: Boolean, isRecallable: Boolean) :
    SecurePopupWindow(context) {
    private var listener: OnOperationListener? = null

    /**
     * Reports the operation only when a listener is set, but dismisses the popup on every click.
     */
    private val clickListener = View.OnClickListener { view ->
        if (view.id == R.id.tv_chat_msg_copy) {
            listener?.onOperation(OnOperationListener.copy)
        } else if (view.id == R.id.tv_chat_msg_delete) {
            listener?.onOperation(OnOperationListener.delete)
        }
        dismiss()
    }

    init {
        setBackgroundDrawable(BitmapDrawable())
        isFocusable = false
        // The popup does not take focus, and touches outside it are delivered to the window rather
        // than passed through.
        isOutsideTouchable = true
        val contentView = if (isDown) LayoutInflater.from(context).inflate(R.layout.popwindow_chat_msg_op_down, null)
            else LayoutInflater.from(context).inflate(R.layout.popwindow_chat_msg_op_up, null)

        contentView.run {
            findViewById<View>(R.id.tv_chat_msg_copy).setOnClickListener(clickListener)
            findViewById<View>(R.id.tv_chat_msg_delete).setOnClickListener(clickListener)
        }
        this.contentView = contentView
        // Sizes are converted with the application context's density, e.g. at density 2.0 the
        // popup is 232 by 92 pixels.
        this.width = dpToPx(116)
        this.height = dpToPx(46)
    }

    private fun dpToPx(dp: Int): Int {
        return DensityUtils.dip2px(BaseApplication.getApplication(), dp.toFloat())
    }

    fun setListener(listener: OnOperationListener) {
        this.listener = listener
    }

    fun showAt(anchor: View, x: Int, y: Int) {
        try {
            // With TOP|LEFT gravity, x and y are offsets from the top-left corner of the anchor's
            // window.
            showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, x, y)
        } catch (e: Throwable) {
            // Any failure to show, such as a window that is already gone, is logged instead of
            // propagated.
            PugLog.recordThrowable("ChatMsgLongTouchPopWindow", e)
        }
    }

    /**
     * Only copy (1) and delete (2) are sent by this class's click listener.
     */
    interface OnOperationListener {
        companion object {
            val copy = 1
            val forward = 3
            val recall = 4
            val delete = 2
        }

        fun onOperation(operations: Int)
    }
}
