/*
 * Blends an original texture and an effect texture through an alpha-channel texture and a global
 * alpha, using a shader loaded from assets. Both setTextures methods store the three ids and the
 * alpha, then draw through the base class. That draw calls onPreDraw, which binds units 0, 1 and 2
 * and sets the alpha uniform.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.FloatBuffer;

/**
 * 底部通道透明度混合.
 * 混合最终的透明通道
 *
 */
public class ChannelMixFilter extends ShaderTune {

    private int originalTextureLocation;
    private int effectiveTextureLocation;
    private int alphaChannelLocation;
    private int alphaLocation;

    private int originalTextureId;
    private int effectiveTextureId;
    private int alphaChannelTextureId;
    /**
     * This keeps the last value passed in. setTextures writes 1.0 here, so a later plain call
     * undoes an earlier custom alpha.
     */
    private float alpha = 1.0f;


    public ChannelMixFilter(Context context) {
        super(context, "base/common_v", "scrawl/channel_mix_f");
    }

    public void setTextures(int originalTextureId, int effectiveTextureId, int alphaChannelTextureId, FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        // This is the same as setTexturesWithAlpha with alpha fixed at 1.0.
        setTexturesWithAlpha(originalTextureId, effectiveTextureId, alphaChannelTextureId, 1.0f, positionBuffer, texCoordinateBuffer);
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // The original goes on unit 0, the effect on unit 1 and the alpha channel on unit 2. A
        // zero id leaves that unit's earlier binding and that sampler's earlier value in place.
        if (originalTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalTextureId);
            GLES20.glUniform1i(originalTextureLocation, 0);
        }
        if (effectiveTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effectiveTextureId);
            GLES20.glUniform1i(effectiveTextureLocation, 1);
        }
        if (alphaChannelTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaChannelTextureId);
            GLES20.glUniform1i(alphaChannelLocation, 2);
        }
        GLES20.glUniform1f(alphaLocation, alpha);
    }

    @Override
    protected void onInit() {
        super.onInit();
        originalTextureLocation = GLES20.glGetUniformLocation(programHandle, "originalTexture");
        effectiveTextureLocation = GLES20.glGetUniformLocation(programHandle, "effectiveTexture");
        alphaChannelLocation = GLES20.glGetUniformLocation(programHandle, "alphaChannel");
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "alpha");
    }

    public void setTexturesWithAlpha(int originalTextureId,
                                     int effectiveTextureId, int alphaChannelTextureId, float alpha,
                                     FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        this.originalTextureId = originalTextureId;
        this.effectiveTextureId = effectiveTextureId;
        this.alphaChannelTextureId = alphaChannelTextureId;
        // All fields must be stored before drawWithBuffers, because onPreDraw reads them during
        // that call.
        this.alpha = alpha;
        super.drawWithBuffers(positionBuffer, texCoordinateBuffer);
    }

}
