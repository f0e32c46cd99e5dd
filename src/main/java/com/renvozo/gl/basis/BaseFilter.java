/*
 * Draws a texture through a GLES program onto a shape, with the subclass supplying the shader
 * sources, the shape and its own uniforms. init must run first on the GL thread. It builds the
 * program, makes the shape, looks up the sampler uniform and passes the program id to
 * onProgramCreated. draw then sets the program, texture, attributes and subclass uniforms, in that
 * order, before it draws; before init, or after releaseProgram, it does nothing.
 */
package com.renvozo.gl.basis;

import android.opengl.GLES20;

import app.render.GlShape;

/**
 * A GLES filter drawn over a shape, with the uniforms set by the subclass (onSetUniforms). init
 * and draw run on the GL thread.
 */
public abstract class BaseFilter {
    protected GlProgram program;
    protected GlShape shape;
    /**
     * -1 means the shader has no "inputImageTexture" uniform (GLES returns -1 for an unknown
     * name), so draw skips setting the sampler.
     */
    private int textureLocation = -1;

    protected abstract String getVertexShaderSource();

    protected abstract String getFragmentShaderSource();

    protected abstract GlShape createShape();

    protected abstract void onProgramCreated(int program);

    protected abstract void onSetUniforms();

    protected void onScaleBegin(float dx, float dy) {
    }

    protected void onScaleEnd(float dx, float dy) {
    }

    protected void onRotate(float dx, float dy, boolean highDefinition) {
    }

    public void init() {
        program = new GlProgram(getVertexShaderSource(), getFragmentShaderSource());
        shape = createShape();
        textureLocation = GLES20.glGetUniformLocation(program.getProgramId(), "inputImageTexture");
        onProgramCreated(program.getProgramId());
    }

    public void setVertexCoords(float[] coord) {
        if (shape != null) {
            shape.updateVertices(coord);
        }
    }

    /**
     * end picks the hook: true goes to onScaleEnd and false to onScaleBegin, so one call site can
     * report both phases.
     */
    public void scale(float dx, float dy, boolean end) {
        if (end) {
            onScaleEnd(dx, dy);
        } else {
            onScaleBegin(dx, dy);
        }
    }

    public void rotate(float dx, float dy, boolean highDefinition) {
        onRotate(dx, dy, highDefinition);
    }

    /**
     * Draws the shape with the texture on unit 0.
     */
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
        // The subclass uniforms are set after program.use(), because glUniform calls act on the
        // program in use, and before drawArrays, so that they apply to this draw.
        onSetUniforms();
        shape.drawArrays();
    }

    protected void releaseProgram() {
        if (program != null) {
            program.release();
            // A null program makes draw return early; the shape is kept, so init must run again
            // before drawing.
            program = null;
        }
    }
}
