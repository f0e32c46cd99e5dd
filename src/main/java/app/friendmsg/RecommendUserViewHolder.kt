/*
 * Shows a recommended user from the item's recommendUser field: avatar, nickname, slogan and a
 * follow control. updateView fills the text views and maps the user's friendship status to a
 * follow state for FollowView. The holder is built only through the companion's create.
 */
package app.friendmsg

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.ads.download.UserDisplayHelper
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.follow.FollowView
import app.ads.download.FollowStateMapper
import community.message.FriendMessageItem
import recycler.BaseViewHolder2

class RecommendUserViewHolder private constructor(group: ViewGroup, @LayoutRes resId: Int) :
        BaseViewHolder2<FriendMessageItem>(group, resId) {


    private val avatarView: ImageView = itemView.findViewById(R.id.user_avatar)
    private val nicknameView: TextView = itemView.findViewById(R.id.tab_msg_friends_nickname_tv)
    private val sloganView: TextView = itemView.findViewById(R.id.tab_msg_friends_slogan_tv)

    /**
     * Unlike the other views, this one is not private, so code outside the holder can reach the
     * follow control.
     */
    val followView: FollowView = itemView.findViewById(R.id.tab_msg_friends_content_follow_view)

    override fun updateView() {
        // Binding stops if the item carries no recommended user.
        val userData = data?.recommendUser ?: return

        UserDisplayHelper.loadAvatar(avatarView, userData.avatar_url, userData.identity_type, 1)
        nicknameView.text = userData.screen_name
        sloganView.text = userData.slogan

        // The raw friendship_status is converted with FollowStateMapper before FollowView receives
        // it together with the user's uid.
        val followState = FollowStateMapper.toFollowState(userData.friendship_status)
        followView.bindUser(userData.uid, followState)
        followView.setScm(userData.scm)
        followView.fromType = "29"
    }

    companion object Factory {
        fun create(parent: ViewGroup): RecommendUserViewHolder {
            return RecommendUserViewHolder(parent, R.layout.fragment_tab_msg_friends_user_item)
        }
    }
}
