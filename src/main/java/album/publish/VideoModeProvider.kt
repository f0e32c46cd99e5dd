/*
 * Exposes a single query reporting whether the implementer works in video mode.
 */
package album.publish

interface VideoModeProvider {
    fun isVideoMode(): Boolean
}
