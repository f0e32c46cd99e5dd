/*
 * Process-wide singleton that holds one optional result listener taking a nullable string.
 */
package app.callback3

object ListenerHolder {
    interface Listener {
        fun onResult(result: String?)
    }

    var listener: Listener? = null
        private set
}
