/*
 * Holds one registration interest card that contains a nested list of recommended users.
 * bindInterest switches the card between two layouts. The collapsed layout is a 68dp strip with
 * 10dp side margins and 4dp corners and an empty list. The expanded layout is a full-width 220dp
 * card that shows the interest's users and posts its interest code on the default EventBus.
 */
package com.renvozo.mtcommunity.recommend.adapter

import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.mtcommunity.recommend.bean.InterestUserListBean
import holder.IntValueHolder
import kotlinx.android.synthetic.main.community_item_register_recommend.view.*
import org.greenrobot.eventbus.EventBus
import display.DensityUtils

class RecommendHolder(view: View) : BaseViewHolder(view) {
    private val adapter = AttentionRecommendAdapter()
    private var interestBean: InterestUserListBean? = null

    init {
        // The nested adapter is created once per holder and refilled on every bind.
        itemView.recommendRecyclerView.adapter = adapter
    }

    fun bindInterest(showList: Boolean?, bean: InterestUserListBean?) {
        // Only an explicit false collapses the card, so a null showList takes the expanded branch.
        if (showList == false) {
            itemView.recommendCard.radius = DensityUtils.dpToPxFloat(4f)
            val layoutParams = itemView.recommendCard.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = DensityUtils.dpToPx(68f)
            // The background is pulled left by 10dp to offset the card's 10dp left margin.
            layoutParams.leftMargin = DensityUtils.dpToPx(10f)
            layoutParams.rightMargin = DensityUtils.dpToPx(10f)
            (itemView.backgroundImage.layoutParams as FrameLayout.LayoutParams).leftMargin =
                -DensityUtils.dpToPx(10f)
            itemView.recommendCard.layoutParams = layoutParams
            adapter.setNewData(null)
        } else {
            adapter.setNewData(bean?.items)
            itemView.recommendCard.radius = 0F
            val layoutParams = itemView.recommendCard.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = DensityUtils.dpToPx(220f)
            (itemView.backgroundImage.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = 0
            itemView.recommendCard.layoutParams = layoutParams
            // A null bean posts -1 as the interest code.
            EventBus.getDefault().post(IntValueHolder(bean?.interest_code ?: -1))
        }
    }

    fun setInterestBean(bean: InterestUserListBean?) {
        interestBean = bean
    }
}
