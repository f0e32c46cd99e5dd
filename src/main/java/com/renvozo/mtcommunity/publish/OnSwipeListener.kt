/*
 * Declares a Direction enum naming four swipe directions, with an empty companion object.
 */
package com.renvozo.mtcommunity.publish

class OnSwipeListener {
    enum class Direction{
        up,
        down,
        left,
        right;

        companion object
    }
}
