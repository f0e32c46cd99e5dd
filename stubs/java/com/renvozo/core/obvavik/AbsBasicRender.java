package com.renvozo.core.obvavik;

import android.opengl.Matrix;

/**
 * Stand-in for the magic-pen engine's renderer base (a native GL renderer, not rebuilt here): it
 * keeps the image and output sizes, the fit of the image in the output and the zoom matrix that
 * the magnifier hands it.
 */
public abstract class AbsBasicRender {
    private final float[] transform = new float[16];
    private int imageWidth;
    private int imageHeight;
    private int outputWidth;
    private int outputHeight;
    private boolean magnifierShown;
    private final float[] magnifierPoint = new float[2];

    protected AbsBasicRender() {
        Matrix.setIdentityM(transform, 0);
    }

    /** The fitted image's corners in GL coordinates: bottom-left, bottom-right, top-left, top-right. */
    public float[] getAdjustCube() {
        float w = getScaleWidth();
        float h = getScaleHeight();
        return new float[]{-w, -h, w, -h, -w, h, w, h};
    }

    public float[] getTransform() {
        return transform;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /** The scale that fits the whole image in the output. */
    public float getScale() {
        if (imageWidth <= 0 || imageHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            return 1f;
        }
        return Math.min(outputWidth / (float) imageWidth, outputHeight / (float) imageHeight);
    }

    /** The fitted image's width as a share of the output's. */
    public float getScaleWidth() {
        return outputWidth <= 0 ? 1f : imageWidth * getScale() / outputWidth;
    }

    /** The fitted image's height as a share of the output's. */
    public float getScaleHeight() {
        return outputHeight <= 0 ? 1f : imageHeight * getScale() / outputHeight;
    }

    public void handleChangeMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, transform, 0, 16);
    }

    public void showMagnifier(float[] point) {
        magnifierShown = true;
        magnifierPoint[0] = point[0];
        magnifierPoint[1] = point[1];
    }

    public void hideMagnifier() {
        magnifierShown = false;
    }

    public boolean isMagnifierShown() {
        return magnifierShown;
    }
}
