/*
 * Popup tip that shows a pulsing CircleLineView near an anchor and toggles an optional external
 * hint view. The constructor picks a wide or narrow layout, sizes the popup, starts the pulse and,
 * for the wide layout, adjusts the description after layout. showAt reveals the hint and shows the
 * popup. A click anywhere on the content dismisses it, and the dismiss listener calls hideTips to
 * hide the hint and stop the pulse.
 */
package com.renvozo.videoedit.album

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.widget.CircleLineView

class DraftTipsPopWindow(private val activity: Activity, isWide: Boolean, private val hintView: View?) :
    SecurePopupWindow(activity), View.OnClickListener {

    /**
     * Negative so that showAsDropDown places the popup 44dp higher than its usual spot below the
     * anchor; the value is computed once from the activity's density.
     */
    private val yOffset = -ContextUtils2.dpToPx(activity, 44f).toInt()

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutId = if (isWide) R.layout.popupwindow_video_draft_tips_2 else R.layout.popupwindow_video_draft_tips
        val contentView = LayoutInflater.from(activity).inflate(layoutId, null)
        setContentView(contentView)
        width = if (isWide) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        getContentView().setOnClickListener(this)
        getContentView().findViewById<CircleLineView>(R.id.vLine).startPulse()
        getContentView().findViewById<CircleLineView>(R.id.vLine).rotation = 180f
        // However dismissal happens, the hint view and pulse are cleared through this listener.
        setOnDismissListener { hideTips() }

        if (isWide) {
            // Once laid out, pin the description to the right edge if it runs past the screen
            getContentView().post {
                val tvDesc = getContentView().findViewById<TextView>(R.id.tvDesc)
                if (tvDesc.right > ContextUtils2.getScreenWidth(activity)) {
                    val layoutParams = tvDesc.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
                    layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    tvDesc.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Does not close the popup itself; dismiss() calls it through the listener.
     */
    fun hideTips() {
        hintView?.visibility = View.GONE
        getContentView().findViewById<CircleLineView>(R.id.vLine).clearPulse()
    }

    fun showAt(anchor: View) {
        hintView?.visibility = View.VISIBLE
        // END gravity aligns the popup's end edge with the anchor's end edge.
        showAsDropDown(anchor, 0, yOffset, Gravity.TOP or Gravity.END)
    }

    override fun onClick(v: View) {
        dismiss()
    }

}
