/*
 * Process-wide mutable count and limit, exposed as static Java fields; limit starts at 3.
 */
package app.shared

class SharedState {
    companion object {
        @JvmField var count = 0
        @JvmField var limit = 3
    }
}
