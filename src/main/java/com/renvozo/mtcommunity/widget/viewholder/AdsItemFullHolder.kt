/*
 * Full-width ad item holder that passes true to its base holder and switches the bottom bar and
 * its action views between two layouts by the inherited compact flag. When compact, the bar
 * collapses to zero height with no side margins, and the action views fill their parent, centred,
 * with 12dp text. Otherwise the bar is 40dp high with 8dp side margins, and the actions wrap their
 * content, right-aligned and vertically centred, mostly 24dp high with 10dp text.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.renvozo.mtcommunity.R
import display.DensityUtils

class AdsItemFullHolder(itemView: View) : AdsItemHolder(itemView, true) {
    
    /**
     * Each block casts the current params to its parent's type, so the layout XML must put
     * bottomLayout in a RelativeLayout and the other views in FrameLayouts, or a
     * ClassCastException is thrown. Assigning the params back to the view requests a new layout,
     * which editing the fields alone does not do.
     */
    override fun updateLayoutParams() {
        with(bottomLayout.layoutParams as RelativeLayout.LayoutParams) {
            height = DensityUtils.dp2px(if (compact) 0f else 40f)
            leftMargin = if (compact) 0 else DensityUtils.dp2px(8f)
            rightMargin = if (compact) 0 else DensityUtils.dp2px(8f)
            bottomLayout.layoutParams = this
        }

        with(findOutView.layoutParams as FrameLayout.LayoutParams) {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER_VERTICAL
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else DensityUtils.dp2px(24f)
            findOutView.layoutParams = this
        }

        with(operateView.layoutParams as FrameLayout.LayoutParams) {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER_VERTICAL
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else DensityUtils.dp2px(24f)
            operateView.layoutParams = this
            operateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (compact) 12f else 10f)
        }

        with(downloadingLayout.layoutParams as FrameLayout.LayoutParams) {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER_VERTICAL
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            // Unlike its siblings, this view keeps wrap-content height in regular mode, so its
            // content sets its height.
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            downloadingLayout.layoutParams = this
            // The drawables ending in _1 are used only in compact mode, here and for
            // downloadingText.
            downloadingLayout.setBackgroundResource(if (compact) R.drawable.meitu_app__feed_ad_item_ad_download_inactive_bg_1 else R.drawable.meitu_app__feed_ad_item_ad_download_inactive_bg)
        }

        with(downloadingText.layoutParams as FrameLayout.LayoutParams) {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER_VERTICAL
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else DensityUtils.dp2px(24f)
            downloadingText.layoutParams = this
            downloadingText.setBackgroundResource(if (compact) R.drawable.meitu_app__feed_ad_item_ad_download_active_bg_1 else R.drawable.meitu_app__feed_ad_item_ad_download_active_bg)
            downloadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (compact) 12f else 10f)
        }
    }

    /**
     * For example, a 1080px screen at density 3 gives 1080 - 48 = 1032f, matching the 8dp margin
     * on each side.
     */
    override val coverWidth: Float
        get() = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(16f)).toFloat() // 两边各留8dp

    companion object {
        
        fun createHolder(parent: ViewGroup): AdsItemFullHolder {
            // Passing attachToRoot false lets the parent supply layout params for the inflated
            // root without adding the view to it.
            return AdsItemFullHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_hot_item_full_ads, parent, false))
        }
    }
}
