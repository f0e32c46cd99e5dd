/*
 * Listener with two hooks: a follow state change, and a user's following flag.
 */
package com.renvozo.mtcommunity.widget.follow

interface FollowCallback {
    fun onFollowStateChanged(followState: FollowView.FollowState)
    fun onFollowChanged(userId: Long, following:Boolean)
}
