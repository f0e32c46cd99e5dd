/*
 * Holds one process-wide boolean that starts false; every caller shares the same value through
 * this singleton.
 */
package com.renvozo.util

object ToggleState {

    private var state = false

    fun isEnabled(): Boolean {
        return state
    }

    fun setEnabled(state: Boolean) { this.state = state }
}
