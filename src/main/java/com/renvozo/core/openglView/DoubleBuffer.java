package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.renvozo.core.types.NativeBitmap;

/**
 * The textures an effect works between on the GL thread: the source image, two working textures
 * A and B (each with its framebuffer) that effects ping-pong between, and an optional cache
 * texture. B and the cache are made only when asked for with setIsCreateTexture. Call on the GL
 * thread.
 */
public class DoubleBuffer {
    private int width;
    private int height;
    private int srcWidth;
    private int srcHeight;
    private int textureSrc;
    private int textureA;
    private int textureB;
    private int textureCache;
    private int fboA;
    private int fboB;
    private int fboCache;
    private boolean createTextureB = true;
    private boolean createTextureCache;

    public void setIsCreateTexture(boolean createTextureB, boolean createTextureCache) {
        this.createTextureB = createTextureB;
        this.createTextureCache = createTextureCache;
    }

    /** Uploads bitmap as the source and makes the working textures at w x h; recycles bitmap when isRelease. */
    public void loadTexture(Bitmap bitmap, int w, int h, boolean isRelease) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        release();
        width = w;
        height = h;
        srcWidth = bitmap.getWidth();
        srcHeight = bitmap.getHeight();
        textureSrc = newTexture(0, 0);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (isRelease) {
            bitmap.recycle();
        }
        textureA = newTexture(w, h);
        fboA = newFramebuffer(textureA);
        if (createTextureB) {
            textureB = newTexture(w, h);
            fboB = newFramebuffer(textureB);
        }
        if (createTextureCache) {
            textureCache = newTexture(w, h);
            fboCache = newFramebuffer(textureCache);
        }
    }

    public void loadTexture(NativeBitmap bitmap, int w, int h, boolean isRelease) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        loadTexture(bitmap.getImage(), w, h, true);
        if (isRelease) {
            bitmap.recycle();
        }
    }

    /** A texture bound to GL_TEXTURE_2D; with a size, allocated empty as RGBA. */
    private static int newTexture(int w, int h) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (w > 0 && h > 0) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        return ids[0];
    }

    private static int newFramebuffer(int texture) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids[0];
    }

    /**
     * After a pass that wrote resultTexture: when it is B (and swap is set), A and B trade places,
     * so the result is A, the next pass's input. A result already in A changes nothing.
     */
    public void swapA_B(int resultTexture, boolean swap) {
        if (!swap || resultTexture != textureB || textureB == 0) {
            return;
        }
        int texture = textureA;
        textureA = textureB;
        textureB = texture;
        int fbo = fboA;
        fboA = fboB;
        fboB = fbo;
    }

    /**
     * After a pass that rendered the cache into B: B and the cache trade places (textures and
     * framebuffers), so the cache holds the result, the next pass's input. A result that is not B
     * changes nothing. keepB is the callers' flag; the trade is the same either way.
     */
    public void swapB_Cache(int resultTexture, boolean keepB) {
        if (resultTexture != textureB || textureB == 0 || textureCache == 0) {
            return;
        }
        int texture = textureCache;
        textureCache = textureB;
        textureB = texture;
        int fbo = fboCache;
        fboCache = fboB;
        fboB = fbo;
    }

    public void setTextureSrc(int textureSrc) {
        this.textureSrc = textureSrc;
    }

    public void setTextureA(int textureA) {
        this.textureA = textureA;
    }

    public void setFBOA(int fboA) {
        this.fboA = fboA;
    }

    public void setFBOB(int fboB) {
        this.fboB = fboB;
    }

    public boolean isTextureAValid() {
        return textureA != 0;
    }

    /** Deletes every texture and framebuffer. */
    public void release() {
        int[] textures = {textureSrc, textureA, textureB, textureCache};
        int[] fbos = {fboA, fboB, fboCache};
        for (int t : textures) {
            if (t != 0) {
                GLES20.glDeleteTextures(1, new int[]{t}, 0);
            }
        }
        for (int f : fbos) {
            if (f != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{f}, 0);
            }
        }
        textureSrc = textureA = textureB = textureCache = 0;
        fboA = fboB = fboCache = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The source image's size, as uploaded. */
    public int getSrcWidth() {
        return srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    public int getTextureSrc() {
        return textureSrc;
    }

    public int getTextureA() {
        return textureA;
    }

    public int getTextureB() {
        return textureB;
    }

    public int getTextureCache() {
        return textureCache;
    }

    public int getFBOA() {
        return fboA;
    }

    public int getFBOB() {
        return fboB;
    }

    public int getFBOCache() {
        return fboCache;
    }
}
