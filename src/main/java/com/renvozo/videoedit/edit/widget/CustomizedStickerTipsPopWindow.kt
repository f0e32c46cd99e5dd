/*
 * Shows a transient tip popup above an anchor view. It dims the host activity's window to alpha
 * 0.3 while showing, and the indicator line pulses from construction. A click on the content or
 * its text, or a 3-second timer, dismisses it. The dismiss listener then puts the window alpha
 * back to 1 and stops the pulse.
 */
package com.renvozo.videoedit.edit.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R

class CustomizedStickerTipsPopWindow(context: Activity) : SecurePopupWindow(context),
    View.OnClickListener {
    private val activity = context

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Inflated with no parent, so the root's layout params are ignored and the popup's
        // WRAP_CONTENT sizes apply.
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_customized_sticker_tips, null)
        setContentView(contentView)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentView.findViewById<TextView>(R.id.tv).setOnClickListener(this)
        contentView.setOnClickListener(this)
        contentView.findViewById<CircleLineView>(R.id.vLine).startPulse()
        setOnDismissListener {
            restoreWindowAlpha(this)
        }
    }

    private fun restoreWindowAlpha(popWindow: CustomizedStickerTipsPopWindow) {
        popWindow.activity.window.attributes.alpha = 1.0f
        // The attributes are assigned back to the window so the alpha change takes effect.
        popWindow.activity.window.attributes = popWindow.activity
            .window.attributes
        popWindow.contentView.findViewById<CircleLineView>(R.id.vLine).clearPulse()
    }

    fun showAtAnchor(parent: View, offsetX: Int) {
        activity.window.attributes.alpha = 0.3f
        activity.window.attributes = activity.window.attributes
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val w = View.MeasureSpec.makeMeasureSpec(
            ContextUtils2.getScreenWidth(activity),
            View.MeasureSpec.AT_MOST
        )
        // Measuring before showing supplies measuredHeight for the vertical offset.
        contentView.measure(w, w)

        PugLog.recordLevel1Format("Robin", "$offsetX : ${contentView.measuredWidth}")
        // The drop-down would place the popup's top at the anchor's bottom. Shifting it up by its
        // own height plus the anchor height, minus 5dp, puts it above the anchor overlapping the
        // anchor's top edge by 5dp. For example, with height 100, anchor 40 and 5dp = 15 px, the
        // offset is −125.
        showAsDropDown(
            parent,
            offsetX,
            -(contentView.measuredHeight + parent.height - ContextUtils2.dpToPx(
                activity,
                5f
            )).toInt()
        )
        parent.postDelayed(::dismiss, 3000)
    }

    override fun onClick(v: View) {
        dismiss()
    }
}
