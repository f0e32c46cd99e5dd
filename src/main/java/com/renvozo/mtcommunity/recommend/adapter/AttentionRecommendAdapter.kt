/*
 * Binds one recommended-user card with name, slogan, thumbnailed avatar and a follow marker driven
 * by friendship_status. Tapping the card flips friendship_status on the bound item itself and
 * redraws the marker, so the choice is kept in the data list, not the view. Each bind also records
 * an exposure entry for the user in a shared cache.
 */
package com.renvozo.mtcommunity.recommend.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.AttentionRecommendBean
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.util.ImageThumbnailUtils
import analytics.exposure.ExposeRecommendUserCache
import app.ads.download.UserDisplayHelper
import app.ads.download.FollowStateMapper
import kotlinx.android.synthetic.main.attention_recommend_content_item_card.view.*

/**
 * @description 关注推荐
 *
 */
class AttentionRecommendAdapter :
    BaseQuickAdapter<AttentionRecommendBean, BaseViewHolder>(R.layout.attention_recommend_content_item_card) {

    override fun convert(helper: BaseViewHolder, item: AttentionRecommendBean?) {
        // Null rows render nothing and record no exposure.
        if (item == null) {
            return
        }

        helper.itemView.screenNameTv.text = item.screen_name
        helper.itemView.descTv.text = item.slogan

        //头像
        val avatarUrl = ImageThumbnailUtils.getThumbnailUrl(item.avatar_url, 45)
        UserDisplayHelper.loadAvatar(helper.itemView.avatarIv, avatarUrl, item.identity_type, 1)
        if (FollowStateMapper.isFollowed(item.friendship_status)) {
            helper.itemView.selectedIv.isSelected = true
        } else {
            helper.itemView.selectedIv.isSelected = false
        }
        // Rebinding replaces this listener, so a tap changes the item currently shown.
        helper.itemView.setOnClickListener { v ->
            if (FollowStateMapper.isFollowed(item.friendship_status)) {
                item.friendship_status = 0
            } else {
                // Following also sets checktype to 1, while unfollowing sets status 0 and leaves
                // checktype as it was.
                item.friendship_status = 1
                item.checktype = 1
            }
            if (FollowStateMapper.isFollowed(item.friendship_status)) {
                helper.itemView.selectedIv.isSelected = true
            } else {
                helper.itemView.selectedIv.isSelected = false
            }
        }
        // The position is made 1-based for the spm, so the first row reports "1".
        val spm = PageTracker.getInstance()
            .getSpm("list", (helper.adapterPosition + 1).toString())
        val exposeBean = ExposeRecommendUserBean(item.uid.toString(), spm, item.scm, null)
        // This runs on every bind, so a row scrolled back into view adds its user again.
        ExposeRecommendUserCache.addUser(exposeBean)

    }
}
