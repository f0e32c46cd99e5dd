/*
 * Adds a selection mode to SquareFeedHolder. An inflated stub supplies a check icon, a mask and a
 * deleted label. bindSelectableFeed first marks hidden feeds, then runs the base bind, and then
 * applies or undoes selection mode: the check icon with the feed's selected state, the video flag
 * moved to the left, and like clicks disabled. shouldSkipVideo returns true for hidden feeds or
 * while the check icon is visible.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import app.ads.download.FeedUtils

class SelectableFeedHolder(itemView: View) : SquareFeedHolder(itemView) {

    private var selectedIcon: ImageView
    private var maskView: FrameLayout
    private var deletedText: TextView

    /**
     * This reads the check icon's current visibility. bindSelectableFeed changes that visibility
     * only after bind runs, so a call made during that bind sees the state of the previous
     * binding.
     */
    override fun shouldSkipVideo(): Boolean {
        return FeedUtils.isHidden(feedBean) || selectedIcon.visibility == View.VISIBLE
    }

    init {
        // The stub must be inflated before the lookups below, because the three views exist only
        // after inflation.
        itemView.findViewById<ViewStub>(R.id.vs_selectable).inflate()
        selectedIcon = itemView.findViewById(R.id.iv_selected)
        maskView = itemView.findViewById(R.id.mask_view)
        deletedText = itemView.findViewById(R.id.tv_deleted)
    }

    fun bindSelectableFeed(context: Context, feedBean: FeedBean, checkable: Boolean, position: Int) {
        //处理 已删除
        val isHidden = FeedUtils.isHidden(feedBean)
        // Hidden feeds get the deleted label and the mask background. Visible feeds clear both, so
        // a recycled holder does not keep them.
        if (isHidden) {
            deletedText.visibility = View.VISIBLE
            maskView.setBackgroundResource(R.drawable.community_bg_feed_deleted)
        } else {
            deletedText.visibility = View.GONE
            maskView.background = null
        }

        bind(context, feedBean, position)

        // In checkable mode the check icon mirrors feedBean.isSelected.
        if (checkable) {
            selectedIcon.visibility = View.VISIBLE
            selectedIcon.isSelected = feedBean.isSelected
            // Each rule is added while the opposite one is removed, so a recycled holder that
            // switches modes keeps only one horizontal alignment. For a FrameLayout parent, the
            // gravity is set instead.
            if (videoFlagIv!!.visibility == View.VISIBLE) {
                val layoutParams = videoFlagIv!!.layoutParams
                when (layoutParams) {
                    is RelativeLayout.LayoutParams -> {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    is FrameLayout.LayoutParams -> layoutParams.gravity = Gravity.TOP or Gravity.LEFT
                }
                videoFlagIv!!.layoutParams = layoutParams
            }
            // Like clicks are turned off in selection mode and turned back on below when the cell
            // is not checkable.
            likeLayout?.isClickable = false
        } else {
            if (videoFlagIv?.visibility == View.VISIBLE) {
                val layoutParams = videoFlagIv?.layoutParams
                when (layoutParams) {
                    is RelativeLayout.LayoutParams -> {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    is FrameLayout.LayoutParams -> layoutParams.gravity = Gravity.RIGHT
                }
                videoFlagIv?.layoutParams = layoutParams
            }
            selectedIcon.visibility = View.GONE
            likeLayout.isClickable = true
        }
    }


}
