package effect;

/**
 * The camera's effect engine: each effect proxy hands it a {@link Renderer} that draws one stage
 * of the frame.
 */
public class EffectEngine {

    /** One render stage: draws the source texture into the output texture. */
    public interface Renderer {

        String name();

        /** Returns the texture that holds the result, or 0 when nothing was drawn. */
        int render(int texId, int imgWidth, int imgHeight, int outputWidth, int outputHeight, int outputTextureId);

        boolean isEnabled();
    }
}
