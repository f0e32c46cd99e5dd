/*
 * Draws a quad with shaders read from plain assets and can bind one extra texture as the sampler
 * mt_tempData1. The location is looked up when the program links and used on each draw; release
 * tears the filter down through destroy.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class BasicFilter extends GlFilter {
    private volatile boolean ready;
    private int tempData1Location;

    private int texture = 0;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readAsset("common_filter/basic.fs");
    }

    @Override
    protected void onProgramLinked(int programId) {
        tempData1Location = GLES20.glGetUniformLocation(programId, "mt_tempData1");
    }

    @Override
    public void onInit() {
        super.onInit();
        ready = true;
    }

    @Override
    protected void onDraw() {
        // A zero texture skips binding entirely. Otherwise it goes on unit 1 so unit 0 stays free,
        // and the sampler uniform is pointed at that same unit.
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(tempData1Location, 1 + 0);
        }
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readAsset("common_filter/basic.vs");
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

    public void release() {
        destroy();
    }
}
