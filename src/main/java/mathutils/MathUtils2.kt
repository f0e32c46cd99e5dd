package mathutils

/**
 * Number helpers for drawing.
 */
object MathUtils2 {
    /** A size in pixels, rounded to the nearest whole pixel. */
    @JvmStatic
    fun toPixels(value: Float): Int = Math.round(value)
}
