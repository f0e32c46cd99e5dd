/*
 * Shows a tips popup above an anchor while dimming the host activity's window, and undoes the dim
 * when the popup is dismissed. The layout is inflated once in init, where the pulse on the vLine
 * view also starts. restoreWindowAlpha, run by the dismiss listener, sets alpha back to 1 and
 * clears the pulse. Any click dismisses the popup, and only clicks on the iv or tv views reach the
 * registered listener.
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

class TransitionTipsPopWindow(private val activity: Activity) : SecurePopupWindow(activity),
    View.OnClickListener {

    private var clickListener: View.OnClickListener? = null

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView =
            LayoutInflater.from(activity).inflate(R.layout.popupwindow_transition_tips, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentView.findViewById<View>(R.id.iv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv).setOnClickListener(this)
        contentView.setOnClickListener(this)
        contentView.findViewById<CircleLineView>(R.id.vLine).startPulse()
        setOnDismissListener { restoreWindowAlpha() }
    }

    private fun restoreWindowAlpha() {
        activity.window.attributes.alpha = 1f
        // The changed alpha takes effect only when the attributes are assigned back to the window;
        // editing the object alone does not apply it.
        activity.window.attributes = activity.window.attributes
        contentView.findViewById<CircleLineView>(R.id.vLine).clearPulse()
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * 显示PopWindow控件
     * @param x 显示位置的x坐标
     */
    fun showAboveAnchor(parent: View, x: Int) {
        activity.window.attributes.alpha = 0.3f
        activity.window.attributes = activity.window.attributes
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The popup is measured before showing so its size is known for the offsets. Its
        // horizontal centre lands on x relative to the anchor, and its bottom sits 24dp above the
        // anchor's bottom edge.
        val spec = View.MeasureSpec.makeMeasureSpec(ContextUtils2.getScreenWidth(activity), View.MeasureSpec.AT_MOST)
        contentView.measure(spec, spec)

        PugLog.recordLevel1Format("Alex", "$x : ${contentView.measuredWidth}")

        showAsDropDown(parent, x - contentView.measuredWidth / 2, -(contentView.measuredHeight + ContextUtils2.dpToPx(activity, 24f)).toInt())
    }

    override fun onClick(v: View) {
        dismiss()
        // A click on the background only dismisses the popup.
        if (v != contentView) {
            clickListener?.onClick(v)
        }
    }
}
