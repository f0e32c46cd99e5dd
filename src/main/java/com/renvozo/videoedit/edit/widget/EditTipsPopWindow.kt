package com.renvozo.videoedit.edit.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.videoedit.R

/**
 * The edit menu's first tip: the delete icon beside a line saying what the clip tools do, shown
 * above the copy button; a tap dismisses it.
 */
class EditTipsPopWindow(activity: Activity) : SecurePopupWindow(activity) {

    private val iconView = ImageView(activity)

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(iconView)
            addView(TextView(activity).apply {
                setText(R.string.video_edit_tips_edit)
                setTextColor(Color.WHITE)
            })
            setOnClickListener { dismiss() }
        }
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
    }

    fun getIconView(): ImageView = iconView

    fun show(anchor: View) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        showAsDropDown(anchor, 0, -(anchor.height + contentView.measuredHeight))
    }

    /** Lets go of the dismiss listener. */
    fun release() {
        setOnDismissListener(null)
    }
}
