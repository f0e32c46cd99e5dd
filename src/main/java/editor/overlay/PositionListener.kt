/*
 * Callback that receives a position as an x, y pair of floats.
 */
package editor.overlay

interface PositionListener {
    fun onPosition(x: Float, y: Float)
}
