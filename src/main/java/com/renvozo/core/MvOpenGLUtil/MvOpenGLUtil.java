package com.renvozo.core.MvOpenGLUtil;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.openglView.MTOpenGLUtil;

import shader.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GL helpers of the magic-photo engine: empty RGBA textures for its frame slots, and reading a
 * region of a texture back into a bitmap. Both run on the GL thread.
 */
public class MvOpenGLUtil {

    /** A new linear, edge-clamped RGBA texture of the size, with no content. */
    public static int loadTexture(int width, int height) {
        int[] textures = new int[1];
        TextureUtils.createTexture(textures, width, height);
        return textures[0];
    }

    /**
     * Uploads the bitmap into the texture (a new one when the id is 0) and gives its id; with
     * recycle, the bitmap is recycled after.
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return MTOpenGLUtil.loadTexture(bitmap, textureId, recycle);
    }

    /** The texture's region (x, y, width, height) read through the framebuffer, as an ARGB bitmap. */
    public static Bitmap getBitmapFromTexture(int textureId, int x, int y, int width, int height, int framebufferId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }
}
