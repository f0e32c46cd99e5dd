/*
 * Sets up a full-screen quad sharpen pass that uses no extra textures. The shader gets a strength
 * value and fixed horizontal and vertical step sizes. init marks the filter ready after the base
 * setup, onProgramCreated caches three uniform locations, and onSetUniforms writes them on every
 * draw. strength and enabled are guarded by the object lock, and release clears ready before
 * freeing the program.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.BaseFilter;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class SharpenFilter extends BaseFilter {

    private int alphaLocation;

    private int widthFactorLocation;
    private int heightFactorLocation;

    private volatile boolean ready;

    private float strength = 0f;
    private boolean enabled;

    @Override
    public void init() {
        super.init();
        ready = true;
    }

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.loadScript("encryptedScript/sharpen_f.fs", true);
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    /**
     * Gesture callbacks are empty.
     */
    @Override
    protected void onScaleBegin(float DX, float DY) {
    }

    @Override
    protected void onScaleEnd(float DX, float DY) {
    }

    @Override
    protected void onRotate(float DX, float DY, boolean highDefinition) {
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.loadScript("encryptedScript/sharpen_v.vs", true);
    }

    @Override
    protected void onProgramCreated(int program) {
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
        widthFactorLocation = GLES20.glGetUniformLocation(program, "imageWidthFactor");
        heightFactorLocation = GLES20.glGetUniformLocation(program, "imageHeightFactor");
    }

    @Override
    protected void onSetUniforms() {
        //这里写上shader中自定义的变量的属性设置；
        //设置片段着色器的属性值
        GLES20.glUniform1f(alphaLocation, strength);
        // These steps are the reciprocals of 720 and 1280 (about 0.00139 and 0.00078). They are
        // constants and are not taken from the image being drawn.
        GLES20.glUniform1f(widthFactorLocation, 1f / 720);
        GLES20.glUniform1f(heightFactorLocation, 1f / 1280);
    }

    public synchronized boolean isActive() {
        // True after any setStrength call, even with strength 0, until setEnabled(false) runs
        // while strength is 0.
        return strength != 0 || enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void release() {
        // ready is cleared before the program is torn down, so isReady stops reporting true first.
        ready = false;
        releaseProgram();
    }

    public synchronized void setStrength(float strength) {
        this.strength = strength;
        enabled = true;
    }

    public synchronized void scaleStrength(float ratio) {
        // Multiplies the current strength and caps the result at 1. For example, 0.8 with ratio
        // 1.5 gives 1.2, which is stored as 1.0. No lower bound is applied, and enabled is not
        // changed.
        strength *= ratio;
        if (strength > 1.f) {
            strength = 1.f;
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
