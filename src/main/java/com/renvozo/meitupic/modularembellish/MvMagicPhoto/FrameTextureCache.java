package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.MvOpenGLUtil.MvOpenGLUtil;

import java.nio.ByteBuffer;

/**
 * Holds render-target slots. Every call issues GL commands and needs the current GL context on the
 * calling thread.
 */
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

    /**
     * A slot counts as usable only when texture, framebuffer, width and height are all non-zero.
     */
    private boolean isValid(FrameTexture paramFrameTexture) {
        return (paramFrameTexture != null) && (paramFrameTexture.textureId != 0) &&
                (paramFrameTexture.frameBuffer != 0) && (paramFrameTexture.width != 0) && (paramFrameTexture.height != 0);
    }

    public void ensureTexture(FrameTexture paramFrameTexture, int paramInt1, int paramInt2) {
        allocateTexture(paramFrameTexture, paramInt1, paramInt2, false);
    }

    /**
     * Null or non-positive sizes are ignored. A slot already matching size and flag is kept as is,
     * so calling this every frame is cheap.
     */
    public void allocateTexture(FrameTexture paramFrameTexture, int paramInt1, int paramInt2, boolean paramBoolean) {
        if ((paramFrameTexture == null) || (paramInt1 <= 0) || (paramInt2 <= 0)) {
            return;
        }
        // Any change in size or flag frees the old objects before new ones are created.
        if ((paramFrameTexture.textureId != 0) && ((paramFrameTexture.width != paramInt1) || (paramFrameTexture.height != paramInt2) || (paramFrameTexture.useFloat != paramBoolean))) {
            releaseTexture(paramFrameTexture);
        }
        if (paramFrameTexture.textureId == 0) {
            // The flag picks between an explicitly configured texture and one from MvOpenGLUtil.
            // Both get their own framebuffer.
            if (paramBoolean) {
                int[] arrayOfInt2 = new int[1];
                GLES20.glGenFramebuffers(1, arrayOfInt2, 0);
                int[] arrayOfInt3 = new int[1];
                GLES20.glGenTextures(1, arrayOfInt3, 0);
                GLES20.glBindTexture(3553, arrayOfInt3[0]);
                GLES20.glTexParameterf(3553, 10240, 9729.0F);
                GLES20.glTexParameterf(3553, 10241, 9729.0F);
                GLES20.glTexParameterf(3553, 10242, 33071.0F);
                GLES20.glTexParameterf(3553, 10243, 33071.0F);
                GLES20.glTexImage2D(3553, 0, 34842, paramInt1, paramInt2, 0, 6408, 5126, null);
                paramFrameTexture.frameBuffer = arrayOfInt2[0];
                paramFrameTexture.textureId = arrayOfInt3[0];
            } else {
                int[] arrayOfInt1 = new int[1];
                GLES20.glGenFramebuffers(1, arrayOfInt1, 0);
                paramFrameTexture.frameBuffer = arrayOfInt1[0];
                paramFrameTexture.textureId = MvOpenGLUtil.loadTexture(paramInt1, paramInt2);
            }
            paramFrameTexture.width = paramInt1;
            paramFrameTexture.height = paramInt2;
            paramFrameTexture.useFloat = paramBoolean;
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

    public void releaseTexture(FrameTexture paramFrameTexture) {
        // A zero texture id means the slot is empty, so releasing twice is harmless.
        if ((paramFrameTexture == null) || (paramFrameTexture.textureId == 0)) {
            return;
        }
        if (paramFrameTexture.useFloat) {
            int[] tex2 = new int[1];
            tex2[0] = paramFrameTexture.textureId;
            GLES20.glDeleteTextures(1, tex2, 0);
            tex2 = new int[1];
            tex2[0] = paramFrameTexture.frameBuffer;
            GLES20.glDeleteFramebuffers(1, tex2, 0);
        } else {
            int[] tex1 = new int[1];
            tex1[0] = paramFrameTexture.textureId;
            GLES20.glDeleteTextures(1, tex1, 0);
            tex1 = new int[1];
            tex1[0] = paramFrameTexture.frameBuffer;
            GLES20.glDeleteFramebuffers(1, tex1, 0);
        }
        // Reset so the slot reads as empty and the next allocation starts fresh.
        paramFrameTexture.textureId = 0;
        paramFrameTexture.frameBuffer = 0;
        paramFrameTexture.width = 0;
        paramFrameTexture.height = 0;
        paramFrameTexture.useFloat = false;
    }

    public Bitmap readBitmap(FrameTexture paramFrameTexture) {
        if (!isValid(paramFrameTexture)) {
            return null;
        }
        return readBitmapRegion(paramFrameTexture, 0, 0, paramFrameTexture.width, paramFrameTexture.height);
    }

    public Bitmap readBitmapRegion(FrameTexture paramFrameTexture, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        if (!isValid(paramFrameTexture)) {
            return null;
        }
        // The origin must lie inside the texture and the region must fit. For width 100, x=90 with
        // w=10 passes and w=11 returns null.
        if ((paramInt1 < 0) || (paramInt1 >= paramFrameTexture.width) || (paramInt2 < 0) || (paramInt2 >= paramFrameTexture.height) || (paramInt3 == 0) || (paramInt4 == 0)) {
            return null;
        }
        if ((paramInt1 + paramInt3 > paramFrameTexture.width) || (paramInt2 + paramInt4 > paramFrameTexture.height)) {
            return null;
        }
        return MvOpenGLUtil.getBitmapFromTexture(paramFrameTexture.textureId, paramInt1, paramInt2, paramInt3, paramInt4, paramFrameTexture.frameBuffer);
    }

    public void uploadBitmap(FrameTexture paramFrameTexture, Bitmap paramBitmap) {
        if ((paramFrameTexture == null) || (paramBitmap == null)) {
            return;
        }
        // A bitmap of another size frees the old texture first. Otherwise the current id goes to
        // the loader for reuse.
        if ((paramFrameTexture.textureId != 0) && ((paramFrameTexture.width != paramBitmap.getWidth()) || (paramFrameTexture.height != paramBitmap.getHeight()))) {
            releaseTexture(paramFrameTexture);
        }
        // An existing framebuffer is kept across uploads.
        if (paramFrameTexture.frameBuffer == 0) {
            int[] arrayOfInt = new int[1];
            GLES20.glGenFramebuffers(1, arrayOfInt, 0);
            paramFrameTexture.frameBuffer = arrayOfInt[0];
        }
        paramFrameTexture.textureId = MvOpenGLUtil.loadTexture(paramBitmap, paramFrameTexture.textureId, false);
        paramFrameTexture.width = paramBitmap.getWidth();
        paramFrameTexture.height = paramBitmap.getHeight();
        paramFrameTexture.useFloat = false;
    }

    public class FrameTexture {
        public int textureId = 0;
        public int frameBuffer = 0;
        public int width = 0;
        public int height = 0;
        public boolean useFloat = false;
    }
}
