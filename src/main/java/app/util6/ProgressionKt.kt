package app.util6

/**
 * Calculates the final element of a bounded arithmetic progression.
 * Because the endpoint of the range may not be an element of the progression, we calculate the last element of the progression,
 * which is the last element reached from the start that does not go past the endpoint.
 *
 * When the range is empty (the start already lies past the endpoint), the endpoint itself is returned.
 * A zero step throws an [IllegalArgumentException].
 */
fun Int.progressionLastElement(end: Int, step: Int): Int {
    return when {
        step > 0 ->
            if (this >= end) end else end - differenceModulo(end, this, step)
        step < 0 ->
            if (this <= end) end else end + differenceModulo(this, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
}

private fun differenceModulo(a: Int, b: Int, c: Int): Int {
    // Reducing each operand first keeps the subtraction from overflowing; the result lies in 0
    // until c.
    return floorMod(floorMod(a, c) - floorMod(b, c), c)
}

private fun floorMod(a: Int, b: Int): Int {
    val mod = a % b
    // Moves a negative remainder into 0 until b, e.g. floorMod(-7, 3) is 2.
    return if (mod >= 0) mod else mod + b
}
