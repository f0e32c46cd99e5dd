package render;

/**
 * The camera's render pipeline, as its stages see it: each {@link Renderer} draws one stage of a
 * frame.
 */
public class RenderPipeline {

    /** One stage: draws from the camera's texture into the output texture. */
    public interface Renderer {
        /** A disabled stage is skipped. */
        boolean isEnabled();

        String getName();

        /** Returns the texture that holds the result. */
        int render(int oesTexture, int scaleType, int outputTexture, int outputScaleType, int width, int height);
    }
}
