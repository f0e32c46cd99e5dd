/*
 * Carries a target user's follow state to show, plus the previous state.
 */
package com.renvozo.mtcommunity.common.bean

import com.renvozo.mtcommunity.widget.follow.FollowView

class FollowEventBean(var other_uid: Long, var need_show_state: FollowView.FollowState?) {
    var last_state: FollowView.FollowState? = null
}
