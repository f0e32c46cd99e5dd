/*
 * Binds a 256x256 RGBA lookup texture to texture unit 1 for the shader's grainLookupTexture
 * uniform on every draw, on top of the base filter's work. onInit must run first: it finds the
 * uniform, creates the texture and decodes the asset image into lookupPixels. onPreDraw then
 * uploads those bytes before the base class's pre-draw step.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.renvozo.core.util.CryptUtil;
import com.renvozo.library.application.BaseApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.bitmap.BitmapUtil;
import app.shader.GlUtils;
import tune.ParamTextureTune;

public class GrainFilter extends ParamTextureTune {
    private float strength;

    public GrainFilter(Context context, String vert, String frag) {
        super(context, vert, frag);
    }

    private int textureId2 = 0;
    private int lookupUniform = -1;
    private int lookupWidth = 256;
    private int lookupHeight = 256;
    /**
     * Upload source used when no asset pixels were decoded; its length, 256*256*4 = 262144 bytes,
     * matches one full RGBA upload at the lookup size.
     */
    byte[] lookupBuffer = new byte[this.lookupWidth * this.lookupHeight * 4];
    byte[] lookupPixels = null;

    private void uploadLookup() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        ByteBuffer pixels = ByteBuffer.wrap(this.lookupPixels != null ? this.lookupPixels : this.lookupBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId2);
        // Replaces the whole texture content in place rather than allocating it, so this relies on
        // the texture created in onInit.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, this.lookupWidth, this.lookupHeight,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        ((Buffer) pixels).clear();
        // Points the sampler uniform at unit 1, the unit made active at the start of this method.
        GLES20.glUniform1i(this.lookupUniform, 1);
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    @Override
    protected void onInit() {
        super.onInit();
        this.lookupUniform = GLES20.glGetUniformLocation(programHandle, "grainLookupTexture");
        this.textureId2 = GlUtils.createTexture(this.lookupWidth, this.lookupHeight);
        byte[] pngBytes = CryptUtil.deCryptFile2BytesAssets("style/grayImg_94.png", true, BaseApplication.getApplication().getAssets());
        if (pngBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
            // On a null or invalid bitmap lookupPixels stays null and every upload falls back to
            // lookupBuffer.
            if ((bitmap != null) && (BitmapUtil.isValid(bitmap))) {
                this.lookupPixels = BitmapUtil.toByteArray(bitmap);
            }
        }
    }

    @Override
    protected void onPreDraw() {
        uploadLookup();
        super.onPreDraw();
    }
}
