/*
 * Sharpens a texture using a mask texture, the image size and a strength value passed to an asset
 * shader. setInputTexture stores the image id and draws. onPreDraw binds the image on unit 0 and
 * the mask on unit 1, then sends width, height and percent. The filter owns the mask texture:
 * setMaskBitmap deletes the previous mask before loading, and onDestroy deletes it before the base
 * cleanup.
 */
package app.glfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;
import ui.BitmapUtils;
import graphics.shader.ShaderHelper;

import java.nio.FloatBuffer;

public class SharpenFilter extends ShaderTune {
    private int textureLocation;
    private int tempDataLocation;
    private int imageWidthLocation;
    private int imageHeightLocation;
    private int percentLocation;

    private int textureId;
    private int maskTextureId;
    private float percent = 0;
    private float imageWidth;
    /**
     * These stay at zero until setImageSize is called, and are sent to the shader unchanged on
     * every draw.
     */
    private float imageHeight;

    public SharpenFilter(Context context) {
        super(context, "base/common_v", "sharpenWithMask_f");
    }

    public void setImageSize(float width, float height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public void setPercent(double percent) {
        // The value is narrowed from double to float before it is stored.
        this.percent = (float) percent;
    }

    @Override
    public void setInputTexture(int textureId, FloatBuffer positionBuffer, FloatBuffer texBuffer) {
        this.textureId = textureId;
        super.drawWithBuffers(positionBuffer, texBuffer);
    }

    @Override
    protected void onDestroy() {
        if (maskTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{maskTextureId}, 0);
            maskTextureId = 0;
        }
        super.onDestroy();
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        if (textureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 0);
        }
        if (maskTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
            GLES20.glUniform1i(tempDataLocation, 1);
        }
        GLES20.glUniform1f(imageWidthLocation, imageWidth);
        GLES20.glUniform1f(imageHeightLocation, imageHeight);
        GLES20.glUniform1f(percentLocation, percent);
    }

    @Override
    protected void onInit() {
        // The program is built and both attribute locations are read here instead of calling
        // super.onInit. If either source is null, programHandle keeps its previous value and the
        // uniform lookups below use it.
        if (vertexSource != null && fragmentSource != null) {
            programHandle = ShaderHelper.buildProgram(vertexSource, fragmentSource);
            positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
            texCoordLocation = GLES20.glGetAttribLocation(programHandle, "texcoord");
        }
        textureLocation = GLES20.glGetUniformLocation(programHandle, "texture");
        // In the shader, the mask sampler is named mt_tempData1.
        tempDataLocation = GLES20.glGetUniformLocation(programHandle, "mt_tempData1");
        imageWidthLocation = GLES20.glGetUniformLocation(programHandle, "imageWidth");
        imageHeightLocation = GLES20.glGetUniformLocation(programHandle, "imageHeight");
        percentLocation = GLES20.glGetUniformLocation(programHandle, "percent");
    }

    /**
     * 设置 mask 图
     *
     * @param bitmap 设置的 mask 图
     */
    public void setMaskBitmap(Bitmap bitmap) {
        if (maskTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{maskTextureId}, 0);
        }
        // The new id replaces the one just deleted; maskTextureId is not set to zero in between.
        maskTextureId = BitmapUtils.loadBitmapTexture(bitmap, true);
    }
}
