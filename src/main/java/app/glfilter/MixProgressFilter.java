/*
 * Blends an original texture and an effect texture by a progress value. setProgress stores the
 * value, and setTextures stores both ids and draws. During the draw, onPreDraw binds the two
 * textures to units 0 and 1 and sends progress to the shader's alpha uniform. The second
 * constructor takes shader sources directly instead of asset names.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.FloatBuffer;

/**
 * 进度条混合滤镜
 */
public class MixProgressFilter extends ShaderTune {
    private int originalTextureLocation;
    private int effectiveTextureLocation;
    private int alphaLocation;

    private int originalTextureId;
    private int effectiveTextureId;
    /**
     * Starts at 0 and keeps its value across draws until setProgress changes it.
     */
    private float progress;

    public MixProgressFilter(Context context) {
        super(context, "base/common_v", "mix_progress_f");
    }

    public MixProgressFilter(Context context, String vertexShader, String fragmentShader) {
        super(context, null, null);
        this.vertexSource = vertexShader;
        this.fragmentSource = fragmentShader;
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // A zero id skips that unit, leaving whatever texture and sampler value were there before.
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
        GLES20.glUniform1f(alphaLocation, progress);
    }


    @Override
    protected void onInit() {
        super.onInit();
        originalTextureLocation = GLES20.glGetUniformLocation(programHandle, "originalTexture");
        effectiveTextureLocation = GLES20.glGetUniformLocation(programHandle, "effectiveTexture");
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "alpha");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTextures(int originalTextureId, int effectiveTextureId, FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        this.originalTextureId = originalTextureId;
        this.effectiveTextureId = effectiveTextureId;
        // The ids must be set before drawWithBuffers, because onPreDraw reads them during that
        // call.
        super.drawWithBuffers(positionBuffer, texCoordinateBuffer);
    }

}
