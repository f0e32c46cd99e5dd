package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.renvozo.core.types.NativeBitmap;

import java.nio.IntBuffer;

/** Texture upload and read-back on the GL thread. */
public class MTOpenGLUtil {

    /** Vertices of the full view, as a triangle strip: bottom left, bottom right, top left, top right. */
    public static final float[] VERTEX = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Texture coordinates of the full texture, as a triangle strip: bottom left, bottom right, top left, top right. */
    public static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Uploads bitmap into texture (a new texture when texture is 0) and returns the texture;
     * recycles bitmap when recycle is set. 0 when the bitmap is missing.
     */
    public static int loadTexture(Bitmap bitmap, int texture, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return texture;
    }

    /** Reads w x h pixels at (x, y) from framebuffer (which texture is attached to). */
    public static Bitmap getBitmapFromTexture(int texture, int x, int y, int w, int h, int framebuffer) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        IntBuffer pixels = IntBuffer.allocate(w * h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        NativeBitmap image = NativeBitmap.createBitmap();
        image.setPixels(pixels.array(), w, h, 0);
        return image.getImage();
    }
}
