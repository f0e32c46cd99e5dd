package render;

/**
 * A render output size in pixels.
 */
public class RenderSize {
    public final int width;
    public final int height;

    public RenderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
