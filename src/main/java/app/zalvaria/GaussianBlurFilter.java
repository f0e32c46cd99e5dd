/*
 * Runs a blur shader over a quad, driven by two texel-offset uniforms that setDirection sets so
 * that only one is nonzero. Locations are looked up at link time and the offsets are pushed on
 * every draw; both are 0 until setDirection is first called.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

/**
 * 高斯模糊
 */
public class GaussianBlurFilter extends GlFilter {
    private int texelWidthOffsetLocation;
    private int texelHeightOffsetLocation;

    private float texelHeightOffset;
    private float texelWidthOffset;

    private volatile boolean ready;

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

    @Override
    protected String getVertexShader() {
        return GlUtils.readScript("encryptedScript/mtfilter_gaussian_blur.vs", true);
    }

    @Override
    public void onInit() {
        super.onInit();
        ready = true;
    }

    @Override
    protected String getFragmentShader() {
        return GlUtils.readScript("encryptedScript/mtfilter_gaussian_blur.fs", true);
    }

    @Override
    protected void onProgramLinked(int programID) {
        texelWidthOffsetLocation = GLES20.glGetUniformLocation(programID, "texelWidthOffset");
        texelHeightOffsetLocation = GLES20.glGetUniformLocation(programID, "texelHeightOffset");
    }


    @Override
    protected void onDraw() {
        GLES20.glUniform1f(texelWidthOffsetLocation, texelWidthOffset);

        GLES20.glUniform1f(texelHeightOffsetLocation, texelHeightOffset);

    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Clears ready before destroy so isReady reports false afterwards.
     */
    public void release() {
        ready = false;
        destroy();
    }

    /**
     * 设置方向 0：沿宽度方向偏移  1：沿高度方向偏移
     */
    public synchronized void setDirection(int direction) {
        // Direction 0 sets the width offset to 0.0025 and zeroes the height; 1 sets the height to
        // 0.0014062499 and zeroes the width. Any other value leaves the previous pair unchanged.
        // The values are fixed, not derived from the texture size.
        if (direction == 0) {
            texelWidthOffset = 0.0025f;
            texelHeightOffset = 0.0f;
        } else if (direction == 1) {
            texelWidthOffset = 0.0f;
            texelHeightOffset = 0.0014062499f;
        }
    }
}
