/*
 * Holds a user id and a following flag, both private and read-only.
 */
package com.renvozo.mtcommunity.widget.follow

class FollowPayload(private val userId: Long, private val following: Boolean)
