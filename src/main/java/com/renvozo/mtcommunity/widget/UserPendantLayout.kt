/*
 * Builds a row of pendant images from a list, one ImageView per entry, loaded through Glide. Each
 * view is sized from the layout's fixed height or from the entry's own dp dimensions, and becomes
 * clickable when the entry has a link. A click builds event parameters and hands the link to
 * CommandDispatcher along with the view's activity.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.webhandler.CommandDispatcher
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.mtcommunity.common.bean.PendantBean
import com.renvozo.util.ActivityUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class UserPendantLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attr: AttributeSet?) : super(context, attr)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(
            context, attr, defStyle)

    /**
     * Layout params must be set before calling, since their height is read. Returns the sum of the
     * entries' raw widths, not the sizes of the created views. A null or empty list returns 0 and
     * hides the layout.
     */
    fun bindPendants(list: List<PendantBean>?, feedId: String, userId: String): Int {
        var totalWidth = 0
        // Drops the pendants from any earlier bind.
        removeAllViews()

        val presetHeight = layoutParams.height
        val useHeight = presetHeight > 0

        list?.forEachIndexed { i, m ->
            totalWidth += m.width

            val iv = ImageView(context)
            if (useHeight) {
                // Keeps the aspect ratio at the preset height: a 60 by 20 pendant in a 30 px tall
                // row becomes 90 px wide.
                val w: Float = m.width.toFloat() / m.height * layoutParams.height
                addView(iv, w.toInt(), layoutParams.height)
            } else {
                addView(iv, DensityUtils.dp2px(m.width.toFloat()), DensityUtils.dp2px(m.height.toFloat()))
            }

            // Each pendant after the first gets a 3 dp gap on its left.
            if (childCount > 1) {
                val lp = iv.layoutParams as LayoutParams
                lp.leftMargin = DensityUtils.dp2px(3f)
            }

            GlideRequestsFactory.with(this).load(m.url)
                    .into(iv)
            if (!TextUtils.isEmpty(m.link)) {
                iv.setOnClickListener {
                    UserPendantLayout.reportPendantClick(feedId, userId, i, m, it)
                }
            }
        }

        visibility = if (totalWidth <= 0) View.GONE else View.VISIBLE

        return totalWidth
    }

    companion object {
        private fun reportPendantClick(
                feedId: String,
                userId: String,
                index: Int,
                pendant: PendantBean,
                view: View
        ) {
            // The index is made 1-based, and an empty feed id is replaced by the text NULL.
            EventParam.Param("feed_id", if (TextUtils.isEmpty(feedId)) "NULL" else feedId)
            EventParam.Param("user_id", userId)
            EventParam.Param("index", (index + 1).toString())
            EventParam.Param("link", pendant.link)

            CommandDispatcher.handleCommandUrl(
                    ActivityUtils.getActivity(view),
                    pendant.link)
        }
    }
}
