/*
 * Draws a texture blended with the product of two pattern textures decoded from files, weighted by
 * an alpha. The class supplies its own shader sources, so the base builds the program in onInit,
 * after which the four uniforms are looked up. drawWithAlpha binds the input to unit 0 and lets
 * the base draw. The base's onPreDraw hook then binds the patterns to units 1 and 2 and writes the
 * uniforms. onDestroy frees the program and both pattern textures.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import ui.BitmapUtils;

/**
 * The blend pen: draws a texture multiplied by two pattern textures (loaded from files) at the
 * given alpha. Runs on the GL thread.
 */
public class BlendPenTune extends ShaderTune {
    private int textureLocation;
    private int temp1Location;
    private int temp2Location;
    private int alphaLocation;
    private int tempTexture1;
    private int tempTexture2;
    private float alpha = 1f;

    public BlendPenTune(Context context) {
        // Null asset names keep the base from reading assets; the sources set below must be in
        // place before init builds the program.
        super(context, null, null);
        vertexSource = "attribute vec4 position;\n"
                + "attribute vec2 texcoord;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    v_texcoord = texcoord;\n"
                + "}";
        // The output mixes the colour with colour times pattern: alpha 0 keeps the colour and 1
        // gives the full product. For example, alpha 0.5 with colour 0.8 and pattern 0.5 gives
        // mix(0.8, 0.4, 0.5) = 0.6, and the input's alpha channel passes through.
        fragmentSource = "precision mediump float;\n"
                + "varying vec2 v_texcoord;\n"
                + "uniform sampler2D texture;\n"
                + "uniform sampler2D tempTexture1;\n"
                + "uniform sampler2D tempTexture2;\n"
                + "uniform float alpha;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(texture, v_texcoord);\n"
                + "    vec4 pattern = texture2D(tempTexture1, v_texcoord) * texture2D(tempTexture2, v_texcoord);\n"
                + "    gl_FragColor = vec4(mix(color.rgb, color.rgb * pattern.rgb, alpha), color.a);\n"
                + "}";
    }

    @Override
    protected void onInit() {
        super.onInit();
        textureLocation = GLES20.glGetUniformLocation(programHandle, "texture");
        temp1Location = GLES20.glGetUniformLocation(programHandle, "tempTexture1");
        temp2Location = GLES20.glGetUniformLocation(programHandle, "tempTexture2");
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "alpha");
    }

    public void loadTempTexture1(String path) {
        tempTexture1 = loadTexture(tempTexture1, path);
    }

    public void loadTempTexture2(String path) {
        tempTexture2 = loadTexture(tempTexture2, path);
    }

    /**
     * When the file cannot be decoded, the old texture is kept and returned. Otherwise the old
     * texture is deleted before the new one is uploaded, and the bitmap is recycled once its
     * pixels are in GL.
     */
    private static int loadTexture(int oldTexture, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return oldTexture;
        }
        BitmapUtils.deleteTexture(oldTexture);
        int texture = BitmapUtils.loadBitmapTexture(bitmap, false);
        bitmap.recycle();
        return texture;
    }

    public void drawWithAlpha(int textureId, float alpha, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
        // Alpha is stored rather than set here, because the uniform is written in onPreDraw, after
        // drawWithBuffers has made the program current.
        this.alpha = alpha;
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        drawWithBuffers(positionBuffer, texCoordBuffer);
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTexture1);
        GLES20.glUniform1i(temp1Location, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTexture2);
        GLES20.glUniform1i(temp2Location, 2);
        GLES20.glUniform1f(alphaLocation, alpha);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tempTexture1 = BitmapUtils.deleteTexture(tempTexture1);
        tempTexture2 = BitmapUtils.deleteTexture(tempTexture2);
    }
}
