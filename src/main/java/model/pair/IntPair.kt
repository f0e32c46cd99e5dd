/*
 * Holds two mutable integers, both starting at zero.
 */
package model.pair

class IntPair {
    var first: Int = 0
    var second: Int = 0
}
