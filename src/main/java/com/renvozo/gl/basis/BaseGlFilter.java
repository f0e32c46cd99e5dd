/*
 * Draws a texture through a GLES program onto a shape, and takes viewport scale, texture size and
 * position through hooks that do nothing unless overridden. onInit builds the program and the
 * shape, finds the sampler uniform, and lets the subclass look up its own. Only after that does it
 * raise the initialized flag. draw sets the program, the texture on unit 0, the attributes and
 * then applyUniforms before drawing; it does nothing before onInit or after destroy.
 */
package com.renvozo.gl.basis;

import android.opengl.GLES20;

import app.render.GlShape;

/**
 * A GLES filter over a shape whose uniforms follow the viewport, the texture size and a
 * position. onInit and draw run on the GL thread.
 */
public abstract class BaseGlFilter {
    protected GlProgram program;
    protected GlShape shape;
    private int textureLocation = -1;
    /**
     * volatile, so another thread can read isInitialized. It is set last in onInit, after the
     * subclass hook, and cleared first in destroy.
     */
    private volatile boolean initialized;

    protected abstract String getVertexShaderSource();

    protected abstract String getFragmentShaderSource();

    protected abstract GlShape createProgram();

    protected abstract void onProgramCreated(int programId);

    protected abstract void applyUniforms();

    protected void onViewportChanged(float scaleX, float scaleY) {
    }

    protected void onTextureSizeChanged(float texWidth, float texHeight) {
    }

    protected void onPositionChanged(float x, float y, boolean touchDown) {
    }

    public void onInit() {
        program = new GlProgram(getVertexShaderSource(), getFragmentShaderSource());
        // createProgram returns the shape; if it returns null, draw does nothing.
        shape = createProgram();
        textureLocation = GLES20.glGetUniformLocation(program.getProgramId(), "inputImageTexture");
        onProgramCreated(program.getProgramId());
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setViewport(float scaleX, float scaleY) {
        onViewportChanged(scaleX, scaleY);
    }

    public void setTextureSize(float texWidth, float texHeight) {
        onTextureSizeChanged(texWidth, texHeight);
    }

    public void setPosition(float x, float y, boolean touchDown) {
        onPositionChanged(x, y, touchDown);
    }

    public void draw(int textureId) {
        if (program == null || shape == null) {
            return;
        }
        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (textureLocation >= 0) {
            GLES20.glUniform1i(textureLocation, 0);
        }
        shape.setupAttributes(program);
        // applyUniforms runs with this program in use and the attributes set, just before the draw
        // call.
        applyUniforms();
        shape.drawArrays();
    }

    public void destroy() {
        initialized = false;
        if (program != null) {
            program.release();
            // After destroy, draw returns early; calling onInit again rebuilds the program and
            // raises the flag.
            program = null;
        }
    }
}
