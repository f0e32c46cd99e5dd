/*
 * Binds one recommended-user card: name, slogan, an avatar thumbnail at size 80, and a follow
 * button bound to the user's uid and follow state. The follow and close buttons are shown together
 * only for users not yet followed who are not the current account. The current account is read
 * from currentUid, which RecommendUserListViewHolder sets when it is constructed. The caller sets
 * position before bindData, and it decides whether the close button is hidden for users who are
 * not offered a follow.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.usermain.fragment.RecommendUserAdapter
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import app.ads.download.UserDisplayHelper

class RecommendUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val headView: ImageView = itemView.findViewById(R.id.iv_user_head)
    private val nameView: TextView = itemView.findViewById(R.id.tv_user_name)
    private val sloganView: TextView = itemView.findViewById(R.id.tv_slogan)
    val closeButton: ImageView = itemView.findViewById(R.id.btn_close)
    /**
     * 关注按钮
     */
    val followView: FollowView = itemView.findViewById(R.id.follow_view)

    @JvmField var position: Int = 0

    init {
        // Follow-state changes on this button switch without animation.
        followView.setEnableAnimation(false)
    }

    fun bindData(context: Context, recommendBean: RecommendUserBean) {
        nameView.text = recommendBean.screen_name
        sloganView.text = recommendBean.slogan
        val avatar = ImageThumbnailUtils.getThumbnailUrl(recommendBean.avatar_url, 80)
        UserDisplayHelper.loadAvatar(headView, avatar, recommendBean.identity_type, 1)
        val followState = FollowStateMapper.toFollowState(recommendBean.friendship_status)
        followView.bindUser(recommendBean.uid, followState)
        followView.setScm(recommendBean.scm)

        // currentUid stays 0 until a RecommendUserListViewHolder has been built.
        if (followState == FollowView.FollowState.UN_FOLLOW && recommendBean.uid != currentUid) {
            followView.visibility = View.VISIBLE
            closeButton.visibility = View.VISIBLE
        } else {
            // The close button is hidden only when position equals typeRecommendCard; in every
            // other case it keeps whatever visibility the recycled view last had.
            if (position == RecommendUserAdapter.typeRecommendCard) {
                closeButton.visibility = View.GONE
            }
            followView.visibility = View.GONE
        }
    }

    companion object {
        val layoutRes = R.layout.community_item_recommend_user
        val barLayoutRes = R.layout.community_item_recommend_user_bar
        /**
         * Shared by all instances in the process.
         */
        var currentUid: Long = 0
    }

}
