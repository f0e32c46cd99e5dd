package render;

/**
 * What the pen screen's magnifier reads from the renderer under it: the image and output sizes,
 * the fit of the image in the output, the image's corners, and where it hands the zoom matrix and
 * the magnifier's quads.
 */
public abstract class BaseRenderer {

    /** The fitted image's corners in GL coordinates: bottom-left, bottom-right, top-left, top-right. */
    public abstract float[] getAdjustCube();

    public abstract int getImageHeight();

    public abstract int getImageWidth();

    public abstract int getOutputHeight();

    public abstract int getOutputWidth();

    public abstract float getScale();

    /** The fitted image's height as a share of the output's. */
    public abstract float getScaleHeight();

    /** The fitted image's width as a share of the output's. */
    public abstract float getScaleWidth();

    public abstract void handleChangeMatrix(float[] matrix);

    public abstract void hideMagnifier();

    public abstract void showMagnifier(float[] quads);
}
