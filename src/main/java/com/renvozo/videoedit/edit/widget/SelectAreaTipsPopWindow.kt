package com.renvozo.videoedit.edit.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R

/**
 * The tip over a timeline's select area (its edges trim the clip, the scene or the music), shown
 * above the timeline at the playhead; wide for the scene and music timelines. A tap dismisses it.
 */
class SelectAreaTipsPopWindow(private val activity: Activity, private val wide: Boolean) : SecurePopupWindow(activity) {

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView = TextView(activity).apply {
            setText(R.string.video_edit_tips_select_area)
            setTextColor(Color.WHITE)
            setOnClickListener { dismiss() }
        }
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
    }

    /** The least x the playhead needs from the timeline's start for the tip to fit left of it, in px. */
    fun getMinOffsetX(): Float = ContextUtils2.dpToPx(activity, if (wide) 120f else 80f)

    /** Shows the tip above the anchor, centred on the screen's middle (the playhead). */
    fun show(anchor: View) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val x = ContextUtils2.getScreenWidth(activity) / 2 - contentView.measuredWidth / 2
        showAsDropDown(anchor, x, -(anchor.height + contentView.measuredHeight))
    }

    /** Lets go of the dismiss listener. */
    fun release() {
        setOnDismissListener(null)
    }
}
