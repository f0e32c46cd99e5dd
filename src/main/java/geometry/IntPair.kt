/*
 * getFirst returns the first constructor argument, and getSecond returns the second, which
 * defaults to -1.
 */
package geometry

class IntPair(private val second: Int, private val first: Int = -1) {
    fun getSecond() = first
    fun getFirst() = second
}
