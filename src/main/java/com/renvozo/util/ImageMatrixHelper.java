/*
 * Shared holder for an image's display matrix, plus the fit scale and centering offset last
 * applied to it. computeFitMatrix re-fits the stored matrix to a new view or image size by
 * removing the old scale and offset and applying new ones. computeFitMatrixFromValues builds a
 * fitted matrix into a caller's Matrix from an array of values. All callers share one instance
 * through getInstance; setMatrix, setScale and setOffset seed its state.
 */
package com.renvozo.util;

import android.graphics.Matrix;

import com.renvozo.debug.Logger;

public class ImageMatrixHelper {
    private Matrix matrix = new Matrix();
    private float scale = 1.0f;
    private float[] offset = new float[2];

    public static ImageMatrixHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isIdentity() {
        return matrix.isIdentity();
    }

    /**
     * 根据imageView的尺寸和图片的尺寸计算适应屏幕的matrix
     */
    public Matrix computeFitMatrix(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        Matrix ret = null;
        // A zero image dimension skips all of this and returns null, leaving the state untouched.
        if (imageWidth != 0 && imageHeight != 0) {
            float wRatio = viewWidth * 1.0f / imageWidth;
            float hRatio = viewHeight * 1.0f / imageHeight;
            float fixRatio = Math.min(wRatio, hRatio);

            //图片居中时的左坐标位置
            float fixOffsetXAfterScale = (viewWidth / 2.0f - (imageWidth * fixRatio) / 2.0f);
            //图片居中时的顶点位置
            float fixOffsetYAfterScale = (viewHeight / 2.0f - (imageHeight * fixRatio) / 2.0f);

            float[] values = new float[9];
            matrix.getValues(values);
            // Dividing by the old scale and multiplying by the new one keeps any extra zoom.
            // Example: view 1080x1920 and image 2160x1080 give fixRatio 0.5 and offsets 0 and 690;
            // starting from identity with scale 1, the result is scale 0.5 and translation (0,
            // 690).
            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_X] / scale * (fixRatio);
            values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_Y] / scale * (fixRatio);
            values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] - offset[0] + fixOffsetXAfterScale;
            values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] - offset[1] + fixOffsetYAfterScale;

            // Rebuilding from scale and translation alone drops any skew or rotation held in the
            // old matrix.
            matrix.reset();
            matrix.postScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            matrix.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

            // The internal Matrix itself is returned, so changes the caller makes to it alter the
            // shared state.
            ret = matrix;
            scale = fixRatio;
            offset[0] = fixOffsetXAfterScale;
            offset[1] = fixOffsetYAfterScale;
        }

        return ret;
    }

    public float getScale() {
        return scale;
    }

    public ImageMatrixHelper setMatrix(Matrix matrix) {
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            Logger.debug("size_matrix", "" + values[0] + values[1] + values[2] + values[3] + values[4] + values[5] + values[6] + values[7] + values[8]);
            this.matrix.reset();
            this.matrix.set(matrix);
        }

        return this;
    }

    public ImageMatrixHelper setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public ImageMatrixHelper setOffset(float x, float y) {
        offset[0] = x;
        offset[1] = y;
        return this;
    }

    public ImageMatrixHelper computeFitMatrixFromValues(Matrix matrixTarget, float[] matrixValues, float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        if (imageWidth != 0 && imageHeight != 0) {
            float wRatio = viewWidth * 1.0f / imageWidth;
            float hRatio = viewHeight * 1.0f / imageHeight;
            float fixRatio = Math.min(wRatio, hRatio);

            scale = fixRatio;
            offset[0] = viewWidth / 2.0f - (imageWidth * fixRatio) / 2.0f;
            offset[1] = viewHeight / 2.0f - (imageHeight * fixRatio) / 2.0f;

            float[] values = new float[9];
            // Reads elements 0, 5, 12 and 13 of matrixValues as x scale, y scale, x shift and y
            // shift, so the array needs at least 14 entries. Shifts are in units of half the view
            // size. The y term is negated together with the centering term, so a positive value
            // moves the image up.
            values[Matrix.MSCALE_X] = matrixValues[0] * fixRatio;
            values[Matrix.MSCALE_Y] = matrixValues[5] * fixRatio;
            values[Matrix.MTRANS_X] = -((imageWidth * values[Matrix.MSCALE_X] - viewWidth) / 2.0f) + matrixValues[12] * viewWidth / 2.0f;
            values[Matrix.MTRANS_Y] = -((imageHeight * values[Matrix.MSCALE_Y] - viewHeight) / 2.0f + matrixValues[13] * viewHeight / 2.0f);

            matrixTarget.reset();
            matrixTarget.postScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            matrixTarget.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }

        return this;
    }

    private static class SingletonHolder {
        private final static ImageMatrixHelper INSTANCE = new ImageMatrixHelper();
    }
}
