package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.types.NativeBitmap;

import java.nio.IntBuffer;

/**
 * Stand-in for the image core's GL drawing (its shaders are the native renderer's, not rebuilt
 * here): copyTexture and drawToScreen draw nothing. It keeps the model matrix and the fit of the
 * image in the output, and reads pixels back from a framebuffer with glReadPixels.
 */
public class MTOpenGL {
    private final float[] modelMatrix = new float[16];
    private float scaleWidth = 1f;
    private float scaleHeight = 1f;

    public void init() {
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
    }

    public void release() {
    }

    public void setModelMatrix(float[] matrix) {
        if (matrix != null && matrix.length >= 16) {
            System.arraycopy(matrix, 0, modelMatrix, 0, 16);
        }
    }

    /** The image (w x h) fitted into the output (outputWidth x outputHeight): the share of each side it covers. */
    public void setOutputSize(int outputWidth, int outputHeight, int w, int h) {
        if (outputWidth <= 0 || outputHeight <= 0 || w <= 0 || h <= 0) {
            scaleWidth = scaleHeight = 1f;
            return;
        }
        float fit = Math.min(outputWidth / (float) w, outputHeight / (float) h);
        scaleWidth = w * fit / outputWidth;
        scaleHeight = h * fit / outputHeight;
    }

    public float getScaleWidth() {
        return scaleWidth;
    }

    public float getScaleHeight() {
        return scaleHeight;
    }

    /** The corners of the drawn image in GL units (x, y pairs), after the model matrix. */
    public float[] getAdjustCube() {
        float[] cube = {-scaleWidth, -scaleHeight, scaleWidth, -scaleHeight, -scaleWidth, scaleHeight, scaleWidth, scaleHeight};
        float[] out = new float[cube.length];
        for (int i = 0; i < cube.length; i += 2) {
            out[i] = modelMatrix[0] * cube[i] + modelMatrix[4] * cube[i + 1] + modelMatrix[12];
            out[i + 1] = modelMatrix[1] * cube[i] + modelMatrix[5] * cube[i + 1] + modelMatrix[13];
        }
        return out;
    }

    public void copyTexture(int srcTexture, int width, int height, int dstTexture, int dstFramebuffer) {
    }

    public void drawToScreen(int texture, int outputWidth, int outputHeight) {
    }

    public Bitmap getBitmapFromTexture(int texture, int x, int y, int w, int h, int framebuffer) {
        NativeBitmap image = getNativeBitmapFromTexture(texture, x, y, w, h, framebuffer);
        return image == null ? null : image.getImage();
    }

    public NativeBitmap getNativeBitmapFromTexture(int texture, int x, int y, int w, int h, int framebuffer) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        IntBuffer pixels = IntBuffer.allocate(w * h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        NativeBitmap image = NativeBitmap.createBitmap();
        image.setPixels(pixels.array(), w, h, 0);
        return image;
    }
}
