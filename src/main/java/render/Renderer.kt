package render

/**
 * The camera render pipeline's contract: each stage hands it a [RenderCallback] that draws the
 * frame from the source framebuffer into the target one.
 */
interface Renderer {

    interface RenderCallback {
        /** A disabled stage is skipped. */
        val isEnabled: Boolean

        val renderName: String

        /** Returns the texture that holds the result. */
        fun renderFrame(srcFrameBuffer: Int, dstFrameBuffer: Int, srcTexture: Int, dstTexture: Int, width: Int, height: Int): Int
    }
}
