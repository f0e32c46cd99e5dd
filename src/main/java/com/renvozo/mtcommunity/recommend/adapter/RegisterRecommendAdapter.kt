/*
 * Lists interest cards for registration recommendations, each bound into a RecommendHolder.
 * convert picks a background from the interest code and scales it to screen width through the
 * image matrix. It then sets the name and selection state and hands the item to the holder, which
 * expands or collapses the user list.
 */
package com.renvozo.mtcommunity.recommend.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.recommend.bean.InterestUserListBean
import kotlinx.android.synthetic.main.community_item_register_recommend.view.*
import display.DensityUtils

/**
 * 注册推荐切换兴趣
 */
class RegisterRecommendAdapter :
    BaseQuickAdapter<InterestUserListBean, RecommendHolder>(R.layout.community_item_register_recommend) {

    /**
     * Codes 1 to 9 each get their own background; any other code, including 0 from a null item,
     * falls back to the first.
     */
    private fun getBackgroundRes(interestCode: Int) = when (interestCode) {
        1 -> R.drawable.community_register_interest_bg1
        2 -> R.drawable.community_register_interest_bg2
        3 -> R.drawable.community_register_interest_bg3
        4 -> R.drawable.community_register_interest_bg4
        5 -> R.drawable.community_register_interest_bg5
        6 -> R.drawable.community_register_interest_bg6
        7 -> R.drawable.community_register_interest_bg7
        8 -> R.drawable.community_register_interest_bg8
        9 -> R.drawable.community_register_interest_bg9
        else -> R.drawable.community_register_interest_bg1
    }

    override fun convert(helper: RecommendHolder, item: InterestUserListBean?) {
        helper.setInterestBean(item)
        helper.itemView.backgroundImage.setImageResource(getBackgroundRes(item?.interest_code
            ?: 0))
        helper.itemView.interestName.text = item?.interest
        helper.itemView.interestSelected.isSelected = item?.checkInterest ?: false
        val matrix = helper.itemView.backgroundImage.matrix
        //核心在于根据 宽度 算出 缩放倍数，将matrix的缩放倍数值传入。
        val scale =
            DensityUtils.screenWidth().toFloat() / helper.itemView.backgroundImage.drawable.intrinsicWidth
        //两个参数分别表示水平，垂直方向的缩放量，这里的值通过 屏幕宽度 / 图片原宽来计算。
        matrix.setScale(scale, scale, 0f, 0f)
        // For example, a 1080px screen and a 540px-wide drawable give a scale of 2 on both axes,
        // anchored at the top-left corner.
        helper.itemView.backgroundImage.imageMatrix = matrix
        helper.itemView.backgroundImage.layoutParams.width = DensityUtils.screenWidth()
        // A null item passes a null showUserList, which the holder treats as expanded.
        helper.bindInterest(item?.showUserList, item)
    }
}
