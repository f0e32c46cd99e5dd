/*
 * Applies a two-way highlight/shadow mapping. onInit loads two images from assets as textures, and
 * each draw binds them on units 1 and 2, sends the intensity as alpha and fixes type at 0. The
 * filter owns both texture names: the setters delete any name they replace, and releaseTextures
 * deletes both before destroy. isApplied is true when the intensity is nonzero or forced is set.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

/**
 * 高光、阴影通道（双向映射）
 */
public class HighlightShadowFilter extends GlFilter {

    private int alphaLocation;
    private int tempData1Location;
    private int tempData2Location;
    private int typeLocation;

    /**
     * GL texture names, with 0 meaning none; this class deletes any nonzero value when it is
     * replaced or released.
     */
    private int highlightTexture;
    private int shadowTexture;

    private float intensity = 0.0f;
    //是否有参数
    private boolean forced;

    private volatile boolean ready;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readScript("encryptedScript/bothway_shadow_highlight_f.fs", true);
    }

    @Override
    protected void onProgramLinked(int programId) {
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
        tempData1Location = GLES20.glGetUniformLocation(programId, "mt_tempData1");
        tempData2Location = GLES20.glGetUniformLocation(programId, "mt_tempData2");
        typeLocation = GLES20.glGetUniformLocation(programId, "type");
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both loads run before either setter, so if either throws, neither texture is stored. The
        // exception is printed and ready is still set.
        try {
            int highlightDraw = PictureEffectProcessor.loadAssetTexture("style/highlights100.png"
                    , BaseApplication.getApplication().getAssets());
            int shadowDraw = PictureEffectProcessor.loadAssetTexture("style/highlights_100.png"
                    , BaseApplication.getApplication().getAssets());

            setHighlightTexture(highlightDraw);
            setShadowTexture(shadowDraw);

        } catch (IOException e) {
            e.printStackTrace();
        }
        ready = true;
    }

    @Override
    protected void onDraw() {
        // type is always 0 here. Each texture is bound only when nonzero, on units 1 and 2, so
        // unit 0 is left alone.
        GLES20.glUniform1i(typeLocation, 0);
        GLES20.glUniform1f(alphaLocation, intensity);
        if (highlightTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, highlightTexture);
            GLES20.glUniform1i(tempData1Location, 1 + 0);
        }
        if (shadowTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexture);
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
        return ready;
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

    /**
     * Each name is zeroed after deletion so that a later setter or a repeat call does not delete
     * it again.
     */
    public void releaseTextures() {
        if (highlightTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{highlightTexture}, 0);
            highlightTexture = 0;
        }

        if (shadowTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{shadowTexture}, 0);
            shadowTexture = 0;
        }
        ready = false;
        destroy();
    }

    /**
     * Also sets forced, so after any call isApplied stays true even at intensity 0 until
     * setForced(false) is called.
     */
    public synchronized void setIntensity(float amount) {
        this.intensity = amount;
        forced = true;
    }

    public synchronized void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Makes GL calls, so the filter's GL context must be current. The old name is deleted before
     * the new one is stored, and the new name becomes owned by this filter.
     */
    public void setHighlightTexture(int highlightTexture) {
        if (this.highlightTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.highlightTexture}, 0);
            this.highlightTexture = 0;
        }
        this.highlightTexture = highlightTexture;
    }

    public void setShadowTexture(int shadowTexture) {
        if (this.shadowTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.shadowTexture}, 0);
            this.shadowTexture = 0;
        }
        this.shadowTexture = shadowTexture;
    }

}
