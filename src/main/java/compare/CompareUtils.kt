/*
 * Null-aware comparison in which the same reference or two nulls give 0, and null sorts before any
 * non-null value.
 */
package compare

open class CompareUtils {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
            return when {
                a === b -> 0
                a == null -> -1
                b == null -> 1
                else -> (a as Comparable<Any>).compareTo(b)
            }
        }
    }
}
