/*
 * Holds a friendship record and maps raw follow codes to follow states.
 */
package com.renvozo.mtcommunity.common.bean

import com.renvozo.mtcommunity.widget.follow.FollowView

class FriendShipBean {
    private val uid: Long = 0
    val follower_uid: Long = 0
    var friendship_status: Int = 0
    var in_blacklist: Int = 0

    companion object {
        val STATE_NO_IN_BLACK_LIST = 0
        val STATE_IN_BLACK_LIST = 1
    }

    /**
     * Uses the argument, not friendship_status: 0 maps to UN_FOLLOW, 1 to HAS_FOLLOW, 2 to
     * BOTH_FOLLOW, and any other code falls back to UN_FOLLOW.
     */
    fun getFollowState(follow_status: Int): FollowView.FollowState {
        return when (follow_status) {
            0 -> FollowView.FollowState.UN_FOLLOW
            1 -> FollowView.FollowState.HAS_FOLLOW
            2 -> FollowView.FollowState.BOTH_FOLLOW
            else -> FollowView.FollowState.UN_FOLLOW
        }
    }
}
