package app.frame;

/**
 * The texture a frame is drawn from: its target and ids, its size, the transforms that map it onto
 * the surface, its timestamp in nanoseconds, and whether it is mirrored.
 */
public class TextureInfo {
    public final Size size = new Size();
    public int textureTarget;
    public int[] textureIds;
    public float[] transformMatrix;
    public float[] originTransformMatrix;
    public float[] surfaceMatrix;
    public long timestamp;
    public boolean isMirror;

    public static class Size {
        public int width;
        public int height;
    }
}
