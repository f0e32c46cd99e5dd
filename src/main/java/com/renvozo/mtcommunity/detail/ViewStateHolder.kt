/*
 * A process-wide holder of a mode and a state integer, from which isNotActive and progress are
 * derived. Only the expanded state counts as active, and only that state gives a progress of 1.
 */
package com.renvozo.mtcommunity.detail

/**
 * 详情页共享的模式与展开状态
 */
object ViewStateHolder {
    var mode = 0
    var state = 0

    private const val STATE_COLLAPSED = 0

    private const val STATE_DRAG = 1

    private const val STATE_EXPANDED = 2
    val isNotActive: Boolean
        get() = state != STATE_EXPANDED

    val progress: Float
        get() = when (state) {
            STATE_COLLAPSED -> 0F
            STATE_DRAG -> 0F
            STATE_EXPANDED -> 1F
            else -> 0F
        }
}
