/*
 * Applies a two-way light mapping. onInit loads two images from assets as textures. Each draw
 * sends the intensity as alpha and binds the textures on units 1 and 2 as mt_tempData1 and
 * mt_tempData2. The class owns both names, deleting them when they are replaced or in
 * releaseTextures, which also calls destroy. isApplied is true for a nonzero intensity or when
 * forced is set.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class LightFilter extends GlFilter {

    private int alphaLocation;
    private int tempData1Location;
    private int tempData2Location;

    /**
     * 0 means no texture, and onDraw skips binding for a zero name.
     */
    private int lightTexture = 0;
    private int lightTextureAlt = 0;

    private float intensity = 0.0f;
    //是否有参数
    private boolean forced;

    private volatile boolean ready;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readScript("encryptedScript/bothway_mapy_f.fs", true);
    }

    @Override
    protected void onProgramLinked(int programId) {
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
        tempData1Location = GLES20.glGetUniformLocation(programId, "mt_tempData1");
        tempData2Location = GLES20.glGetUniformLocation(programId, "mt_tempData2");
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both textures are loaded before either is stored, so an IOException from either leaves
        // both fields as they were. The error is printed and ready is still set.
        try {
            int lightDraw = PictureEffectProcessor.loadAssetTexture("style/light100.png"
                    , BaseApplication.getApplication().getAssets());
            int lightDrawAlt = PictureEffectProcessor.loadAssetTexture("style/light_100.png"
                    , BaseApplication.getApplication().getAssets());
            setLightTexture(lightDraw);
            setLightTextureAlt(lightDrawAlt);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.ready = true;
    }

    @Override
    protected void onDraw() {
        GLES20.glUniform1f(alphaLocation, intensity);

        // Units 1 and 2 keep unit 0 free, and each sampler is pointed at the unit its texture is
        // bound to.
        if (lightTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lightTexture);
            GLES20.glUniform1i(tempData1Location, 1 + 0);
        }
        if (lightTextureAlt != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lightTextureAlt);
            GLES20.glUniform1i(tempData2Location, 1 + 1);
        }
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readScript("encryptedScript/texture_v.vs", true);
    }


    public synchronized boolean isApplied() {
        return intensity != 0.0f || forced;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    protected GlShape createRenderer() {
        return new QuadShape();
    }

    @Override
    protected void onSetScale(float scaleW, float scaleH) {

    }

    @Override
    protected void onSetOffset(float offsetX, float offsetY) {

    }

    @Override
    protected void onSetFlip(float x, float y, boolean enabled) {

    }

    public void releaseTextures() {
        if (lightTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{lightTexture}, 0);
            lightTexture = 0;
        }
        if (lightTextureAlt != 0) {
            GLES20.glDeleteTextures(1, new int[]{lightTextureAlt}, 0);
            lightTextureAlt = 0;
        }
        // ready goes false before destroy, so isReady turns false once the textures are gone.
        this.ready = false;
        destroy();
    }

    /**
     * Setting forced here keeps isApplied true even for an amount of 0, until setForced(false) is
     * called.
     */
    public synchronized void setIntensity(float amount) {
        this.intensity = amount;
        forced = true;
    }

    public synchronized void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Makes GL calls, so the filter's GL context must be current. The previous name is deleted
     * first, and the new one becomes owned by this filter.
     */
    public void setLightTexture(int lightTexture) {
        if (this.lightTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.lightTexture}, 0);
            this.lightTexture = 0;
        }
        this.lightTexture = lightTexture;
    }

    public void setLightTextureAlt(int lightTextureAlt) {
        if (this.lightTextureAlt != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.lightTextureAlt}, 0);
            this.lightTextureAlt = 0;
        }
        this.lightTextureAlt = lightTextureAlt;
    }
}
