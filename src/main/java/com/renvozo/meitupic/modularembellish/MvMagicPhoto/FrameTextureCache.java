/*
 * Owns a set of named GL texture and framebuffer pairs and keeps each pair's recorded size and
 * format in step with the GL objects. allocateTexture and uploadBitmap create or recreate a pair
 * when its size or float format changes. releaseTexture deletes both GL names and zeroes the
 * record, and readBitmapRegion reads pixels back through the pair's framebuffer. A FrameTexture
 * counts as usable only when its id, framebuffer, width and height are all nonzero. Every method
 * that issues GL calls needs a current GL context on the calling thread.
 */
package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.renvozo.core.MvOpenGLUtil.MvOpenGLUtil;

import java.nio.ByteBuffer;

public class FrameTextureCache {
    public Bitmap bitmap = null;
    public ByteBuffer buffer = null;
    public FrameTexture bodyMask = new FrameTexture();
    public FrameTexture bodyBackground = new FrameTexture();
    public FrameTexture hairMask = new FrameTexture();
    public FrameTexture hairBackground = new FrameTexture();
    public FrameTexture skyMask = new FrameTexture();
    public FrameTexture skyBackground = new FrameTexture();
    public FrameTexture pixelTexture = new FrameTexture();
    public FrameTexture fluidTexture = new FrameTexture();
    public FrameTexture frameTexture = new FrameTexture();
    public FrameTexture sourceFrame = new FrameTexture();
    public FrameTexture sourceOnMask = new FrameTexture();

    private boolean isValid(FrameTexture texture) {
        return (texture != null) && (texture.textureId != 0) &&
                (texture.frameBuffer != 0) && (texture.width != 0) && (texture.height != 0);
    }

    /**
     * Shorthand for an 8-bit allocation; an existing float texture of the same size is released
     * and recreated as 8-bit.
     */
    public void ensureTexture(FrameTexture texture, int width, int height) {
        allocateTexture(texture, width, height, false);
    }

    public void allocateTexture(FrameTexture texture, int width, int height, boolean useFloat) {
        if ((texture == null) || (width <= 0) || (height <= 0)) {
            return;
        }
        // A mismatch frees the old pair first; e.g. a 720x1280 texture requested at 1080x1920 is
        // released, then rebuilt by the branch below because its id is now 0.
        if ((texture.textureId != 0) && ((texture.width != width) || (texture.height != height) || (texture.useFloat != useFloat))) {
            releaseTexture(texture);
        }
        // A texture that already matches is left as is, so repeated calls with the same arguments
        // allocate nothing.
        if (texture.textureId == 0) {
            if (useFloat) {
                int[] framebuffers = new int[1];
                GLES20.glGenFramebuffers(1, framebuffers, 0);
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Half-float RGBA storage with no initial data; GL_RGBA16F is an OpenGL ES 3.0
                // format, so this branch needs an ES 3 context.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT, null);
                texture.frameBuffer = framebuffers[0];
                texture.textureId = textures[0];
            } else {
                int[] framebuffers = new int[1];
                GLES20.glGenFramebuffers(1, framebuffers, 0);
                texture.frameBuffer = framebuffers[0];
                texture.textureId = MvOpenGLUtil.loadTexture(width, height);
            }
            texture.width = width;
            texture.height = height;
            texture.useFloat = useFloat;
        }
    }

    public void releaseAll() {
        releaseTexture(this.bodyMask);
        releaseTexture(this.bodyBackground);
        releaseTexture(this.hairMask);
        releaseTexture(this.hairBackground);
        releaseTexture(this.skyMask);
        releaseTexture(this.skyBackground);
        releaseTexture(this.pixelTexture);
        releaseTexture(this.fluidTexture);
        releaseTexture(this.frameTexture);
        releaseTexture(this.sourceFrame);
        releaseTexture(this.sourceOnMask);
    }

    public void releaseTexture(FrameTexture texture) {
        if ((texture == null) || (texture.textureId == 0)) {
            return;
        }
        if (texture.useFloat) {
            int[] ids = new int[1];
            ids[0] = texture.textureId;
            GLES20.glDeleteTextures(1, ids, 0);
            ids = new int[1];
            ids[0] = texture.frameBuffer;
            GLES20.glDeleteFramebuffers(1, ids, 0);
        } else {
            int[] ids = new int[1];
            ids[0] = texture.textureId;
            GLES20.glDeleteTextures(1, ids, 0);
            ids = new int[1];
            ids[0] = texture.frameBuffer;
            GLES20.glDeleteFramebuffers(1, ids, 0);
        }
        // Zeroing the record makes the texture look unallocated, so the next allocateTexture or
        // uploadBitmap builds a new pair and readBitmap returns null meanwhile.
        texture.textureId = 0;
        texture.frameBuffer = 0;
        texture.width = 0;
        texture.height = 0;
        texture.useFloat = false;
    }

    public Bitmap readBitmap(FrameTexture texture) {
        if (!isValid(texture)) {
            return null;
        }
        return readBitmapRegion(texture, 0, 0, texture.width, texture.height);
    }

    public Bitmap readBitmapRegion(FrameTexture texture, int x, int y, int width, int height) {
        if (!isValid(texture)) {
            return null;
        }
        // Rejects a start outside the texture or a zero size; e.g. x = 100 on a 100-wide texture
        // returns null.
        if ((x < 0) || (x >= texture.width) || (y < 0) || (y >= texture.height) || (width == 0) || (height == 0)) {
            return null;
        }
        // The region must also end inside the texture: x = 10 with width 100 on a 100-wide texture
        // gives 110 > 100 and returns null.
        if ((x + width > texture.width) || (y + height > texture.height)) {
            return null;
        }
        return MvOpenGLUtil.getBitmapFromTexture(texture.textureId, x, y, width, height, texture.frameBuffer);
    }

    public void uploadBitmap(FrameTexture texture, Bitmap image) {
        if ((texture == null) || (image == null)) {
            return;
        }
        // A size change releases both GL names; an unchanged size keeps the existing texture id
        // and framebuffer.
        if ((texture.textureId != 0) && ((texture.width != image.getWidth()) || (texture.height != image.getHeight()))) {
            releaseTexture(texture);
        }
        // After a release or on first use there is no framebuffer, so one is generated to keep the
        // pair complete for isValid.
        if (texture.frameBuffer == 0) {
            int[] framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            texture.frameBuffer = framebuffers[0];
        }
        // Passes the current id, which is 0 after a release or on first use, to the loader and
        // keeps the id it returns.
        texture.textureId = MvOpenGLUtil.loadTexture(image, texture.textureId, false);
        texture.width = image.getWidth();
        texture.height = image.getHeight();
        // Uploads are always 8-bit, so a later allocateTexture with useFloat true recreates this
        // texture.
        texture.useFloat = false;
    }

    /**
     * Inner non-static class, so instances are created through a FrameTextureCache instance, as
     * the field initialisers above do.
     */
    public class FrameTexture {
        public int textureId = 0;
        public int frameBuffer = 0;
        public int width = 0;
        public int height = 0;
        public boolean useFloat = false;
    }
}
