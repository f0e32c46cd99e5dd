package app.ads.download

import android.content.Context
import android.content.Intent
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.relative.RelativeStyleEnum
import com.renvozo.mtcommunity.widget.follow.FollowView.FollowState

/**
 * Maps a follow state change to an action code (0 to 3), or -1 when none applies.
 */
object FollowStateMapper {
    fun mapFollowAction(followBean: FollowEventBean): Int {
        // 0 covers UN_FOLLOW to BE_FOLLOWED and HAS_FOLLOW to BOTH_FOLLOW, and 1 covers the
        // reverse of those. 2 covers UN_FOLLOW to HAS_FOLLOW and BE_FOLLOWED to BOTH_FOLLOW, and 3
        // covers the reverse of those. Any other pair, including an unchanged state, gives -1.
        return when {
            followBean.last_state == FollowState.UN_FOLLOW && followBean.need_show_state == FollowState.BE_FOLLOWED -> {
                0
            }
            followBean.last_state == FollowState.HAS_FOLLOW && followBean.need_show_state == FollowState.BOTH_FOLLOW -> {
                0
            }
            followBean.last_state == FollowState.BE_FOLLOWED && followBean.need_show_state == FollowState.UN_FOLLOW -> {
                1
            }
            followBean.last_state == FollowState.BOTH_FOLLOW && followBean.need_show_state == FollowState.HAS_FOLLOW -> {
                1
            }
            followBean.last_state == FollowState.UN_FOLLOW && followBean.need_show_state == FollowState.HAS_FOLLOW -> {
                2
            }
            followBean.last_state == FollowState.BE_FOLLOWED && followBean.need_show_state == FollowState.BOTH_FOLLOW -> {
                2
            }
            followBean.last_state == FollowState.HAS_FOLLOW && followBean.need_show_state == FollowState.UN_FOLLOW -> {
                3
            }
            followBean.last_state == FollowState.BOTH_FOLLOW && followBean.need_show_state == FollowState.BE_FOLLOWED -> {
                3
            }
            else -> -1
        }
    }

    /** The follow state of a user's friendship_status: 0 none, 1 followed, 2 both, 3 follower. */
    @JvmStatic
    fun toFollowState(friendshipStatus: Int?): FollowState {
        return when (friendshipStatus) {
            1 -> FollowState.HAS_FOLLOW
            2 -> FollowState.BOTH_FOLLOW
            3 -> FollowState.BE_FOLLOWED
            else -> FollowState.UN_FOLLOW
        }
    }

    /** The friendship_status of a follow state, the reverse of toFollowState. */
    @JvmStatic
    fun toFriendshipStatus(state: FollowState?): Int {
        return when (state) {
            FollowState.HAS_FOLLOW -> 1
            FollowState.BOTH_FOLLOW -> 2
            FollowState.BE_FOLLOWED -> 3
            else -> 0
        }
    }

    /**
     * Opens the user's follow list (RelativeActivity, by name: it reads the uid and the list style
     * from these extras); nothing happens without a context.
     */
    @JvmStatic
    fun openFollowPage(uid: Long, context: Context?, style: RelativeStyleEnum) {
        context ?: return
        val intent = Intent().setClassName(context, "com.renvozo.mtcommunity.relative.RelativeActivity")
        intent.putExtra("uid", uid)
        intent.putExtra("key_user_relative_style", style)
        context.startActivity(intent)
    }

    /** Whether the user is followed: friendship_status 1 (followed) or 2 (both follow). */
    @JvmStatic
    fun isFollowed(friendshipStatus: Int?): Boolean {
        return friendshipStatus == 1 || friendshipStatus == 2
    }
}
