/*
 * Holds four read-only flags, but exposes only enabled and clickable through getters.
 */
package app.util4

class ToggleState(private val enabled: Boolean, private val visible: Boolean, private val clickable: Boolean, private val focusable: Boolean) {
    fun getEnabled(): Boolean {
        return enabled
    }

    fun getClickable(): Boolean {
        return clickable
    }

}
