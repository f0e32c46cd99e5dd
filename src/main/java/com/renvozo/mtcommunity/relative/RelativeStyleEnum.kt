/*
 * Styles RelativeActivity switches on by comparing constants.
 */
package com.renvozo.mtcommunity.relative

enum class RelativeStyleEnum(val value: Int) {
    MY_FOLLOW(0),
    MY_FOLLOWER(1)
}
