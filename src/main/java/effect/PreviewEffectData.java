package effect;

/**
 * Where a PreviewEffect's bitmap sits in its CompoundEffectPreview: the top-left offset of the
 * displayed image in view pixels, and the scale from bitmap pixels to view pixels.
 */
public class PreviewEffectData {
    private final float offsetX;
    private final float offsetY;
    private final float scale;

    public PreviewEffectData(float offsetX, float offsetY, float scale) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getScale() {
        return scale;
    }
}
