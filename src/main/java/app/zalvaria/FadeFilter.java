/*
 * Blends a texture loaded from the app's assets with the input through a quad shader, weighted by
 * an alpha uniform. onInit loads that texture after base initialization, and onProgramCreated
 * caches the alpha and sampler uniform locations. applyUniforms then pushes alpha and binds the
 * texture to unit 1 on each draw. The filter owns its texture id, since both setTexture and
 * release delete the one it holds. isActive is true while alpha is nonzero or a change is still
 * flagged dirty.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.BaseGlFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class FadeFilter extends BaseGlFilter {
    private float alpha = 0.0F;

    private int alphaLocation;
    private int textureLocation;

    private int textureId;
    private boolean dirty;

    private volatile boolean initialized;

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.loadShader("encryptedScript/mapy_f.fs", true);
    }

    @Override
    protected GlShape createProgram() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.loadShader("encryptedScript/texture_v.vs", true);
    }

    @Override
    public void onInit() {
        super.onInit();
        // If the asset fails to load, textureId stays 0 and applyUniforms skips the texture
        // binding, but initialized is still set.
        try {
            setTexture(PictureEffectProcessor.loadAssetTexture("style/fade100.png",
                    BaseApplication.getApplication().getAssets()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        initialized = true;
    }

    @Override
    protected void onProgramCreated(final int programId) {
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
        textureLocation = GLES20.glGetUniformLocation(programId, "mt_tempData1");
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(alphaLocation, alpha);
        // The sampler uniform takes the unit index 1, matching glActiveTexture(GL_TEXTURE1), not
        // the texture id.
        if (textureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 1);

        }
    }

    @Override
    protected void onViewportChanged(final float scaleX, final float scaleY) {

    }

    @Override
    protected void onPositionChanged(final float x, final float y,
                                     final boolean touchDown) {

    }

    @Override
    protected void onTextureSizeChanged(final float texWidth, final float texHeight) {

    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        destroy();
    }

    public synchronized boolean isActive() {
        return alpha != 0.0F || dirty;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void setAlpha(float alpha) {
        this.alpha = alpha;
        this.dirty = true;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Deletes any texture held so far before storing the new id, so the filter owns whatever id it
     * is given; passing 0 just frees the current one.
     */
    public void setTexture(int textureId) {
        if (this.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.textureId = 0;
        }
        this.textureId = textureId;
    }

}
