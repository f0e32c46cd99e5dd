/*
 * Drives a full-screen quad shader program that applies a dispersion effect around a center point.
 * Callers set the strength through setRefraction, and the center and radius through setFaceRect.
 * applyUniforms then copies those three values into the uniform locations cached in
 * onProgramCreated. isActive and the dirty flag let the caller decide whether the pass needs to
 * run, and initialized becomes true only after the base initialization in onInit has returned.
 */
package app.zalvaria;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.renvozo.gl.basis.BaseGlFilter;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

/**
 * 色散滤镜
 *
 */
public class DispersionFilter extends BaseGlFilter {

    /**
     * Zero strength, together with a clear dirty flag, makes isActive report false.
     */
    private float refraction = 0.0F;
    private float prismR = 0.25F;
    private float[] center = new float[]{0.5F, 0.5F};

    private int refractionLocation;
    private int prismRLocation;
    private int centerLocation;

    /**
     * Set by setRefraction and cleared only through setDirty, so a strength change keeps isActive
     * true until the caller clears it, even if the strength is back at zero.
     */
    private boolean dirty;

    private volatile boolean initialized;

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.loadShader("encryptedScript/dispersion.fs", true);
    }

    @Override
    protected GlShape createProgram() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.loadShader("encryptedScript/dispersion.vs", true);
    }

    @Override
    public void onInit() {
        super.onInit();
        initialized = true;
    }

    @Override
    protected void onProgramCreated(final int programId) {
        prismRLocation = GLES20.glGetUniformLocation(programId, "prismR");
        refractionLocation = GLES20.glGetUniformLocation(programId, "refraction");
        centerLocation = GLES20.glGetUniformLocation(programId, "center");

    }


    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(refractionLocation, refraction);
        GLES20.glUniform1f(prismRLocation, prismR);
        GLES20.glUniform2f(centerLocation, center[0], center[1]);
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


    public synchronized boolean isActive() {
        return refraction != 0.0F || dirty;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reset() {
        destroy();
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public synchronized void setRefraction(float refraction) {
        this.refraction = refraction;
        this.dirty = true;
    }

    /**
     * Takes the rect's midpoint as center and a quarter of its shorter side as prismR; for left
     * 0.2, top 0.3, right 0.6, bottom 0.9 that gives center (0.4, 0.6) and prismR 0.1.
     */
    public void setFaceRect(RectF rect) {
        float w = rect.right - rect.left;
        float h = rect.bottom - rect.top;
        center[0] = rect.left + w / 2;
        center[1] = rect.top + h / 2;

        prismR = Math.min(w, h) * 0.25F;

    }

}
