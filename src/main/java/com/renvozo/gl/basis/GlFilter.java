/*
 * Draws a texture through a GLES program onto a shape, with an MVP matrix uniform. draw renders
 * plain vertex arrays and render renders indexed triangles. onInit must run first on the GL
 * thread: it links the program and takes the shape from createShape, falling back to
 * createRenderer. It then looks up uMVPMatrix and inputImageTexture and calls the two lookup
 * hooks. Both draw paths share prepare, which sets the program, matrix, texture and attributes and
 * then runs the subclass hooks. The scale, vertex and index setters change the shape only once it
 * exists.
 */
package com.renvozo.gl.basis;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render.GlShape;

/**
 * A GLES filter: one program drawn over a shape. init and every draw run on the GL thread.
 * Subclasses give the shader sources and the shape (createShape, or createRenderer), and fill
 * their own uniforms in the hooks.
 */
public abstract class GlFilter {
    protected GlProgram program;
    protected GlShape shape;
    private int mvpMatrixLocation = -1;
    private int textureLocation = -1;
    /**
     * Set to identity once, in the constructor. render passes it, so indexed draws use the shape's
     * positions unchanged by any matrix.
     */
    private final float[] identity = new float[16];

    protected GlFilter() {
        Matrix.setIdentityM(identity, 0);
    }

    protected abstract String getVertexShader();

    protected abstract String getFragmentShader();

    protected GlShape createShape() {
        return null;
    }

    protected GlShape createRenderer() {
        return null;
    }

    /**
     * Builds the program and the shape; the subclass then looks up its uniforms.
     */
    public void init() {
        // init only forwards to onInit, so whatever onInit sets up is what both draw paths depend
        // on.
        onInit();
    }

    public void onInit() {
        program = new GlProgram(getVertexShader(), getFragmentShader());
        // createShape is tried first and createRenderer only when it returns null. If both return
        // null, prepare fails and nothing is drawn.
        shape = createShape();
        if (shape == null) {
            shape = createRenderer();
        }
        int id = program.getProgramId();
        // Either lookup gives -1 when the shader lacks that uniform; prepare then skips setting
        // it.
        mvpMatrixLocation = GLES20.glGetUniformLocation(id, "uMVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(id, "inputImageTexture");
        // onProgramLinked runs before initUniformLocations, and both receive the same program id.
        onProgramLinked(id);
        initUniformLocations(id);
    }

    protected void onProgramLinked(int programId) {
    }

    protected void initUniformLocations(int programId) {
    }

    protected void onDraw() {
    }

    protected void bindUniforms() {
    }

    protected void onSetScale(float scaleW, float scaleH) {
    }

    protected void onSetOffset(float offsetX, float offsetY) {
    }

    protected void onSetFlip(float x, float y, boolean enabled) {
    }

    protected void updateRatio(float xRatio, float yRatio) {
    }

    public void updatePosition(float x, float y) {
    }

    public void updateVertices(float vertex, float textureCoordinate, boolean isLeftOrRight) {
    }

    public void setScale(float scaleW, float scaleH) {
        if (shape != null) {
            shape.scaleVertices(scaleW, scaleH);
        }
        // The shape's vertices are scaled before the hook runs; without a shape, only the hook
        // runs.
        onSetScale(scaleW, scaleH);
    }

    public void setOffset(float offsetX, float offsetY) {
        onSetOffset(offsetX, offsetY);
    }

    public void setFlip(float x, float y, boolean enabled) {
        onSetFlip(x, y, enabled);
    }

    public void setVertexCoords(float[] coords) {
        if (shape != null) {
            shape.updateVertices(coords);
        }
    }

    public void setVertices(float[] vertices) {
        if (shape != null) {
            shape.setVertices(vertices);
        }
    }

    public void setIndices(short[] indices) {
        if (shape != null) {
            shape.setIndices(indices);
        }
    }

    /**
     * Draws the shape's vertices with the texture on unit 0.
     */
    public void draw(float[] mvpMatrix, int textureId) {
        if (!prepare(mvpMatrix, textureId)) {
            return;
        }
        shape.drawArrays();
    }

    /**
     * Draws the shape's indexed triangles (setIndices) with the texture on unit 0.
     */
    public void render(int textureId) {
        if (!prepare(identity, textureId)) {
            return;
        }
        shape.drawElements();
    }

    /**
     * Returns false, and so draws nothing, until onInit has set both program and shape, and again
     * after destroy. glUseProgram comes first because uniform calls apply to the program in use.
     */
    private boolean prepare(float[] mvpMatrix, int textureId) {
        if (program == null || shape == null) {
            return false;
        }
        program.use();
        if (mvpMatrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (textureLocation >= 0) {
            GLES20.glUniform1i(textureLocation, 0);
        }
        shape.setupAttributes(program);
        // onDraw runs before bindUniforms; both run after the attributes are set and before the
        // caller issues drawArrays or drawElements.
        onDraw();
        bindUniforms();
        return true;
    }

    public void destroy() {
        if (program != null) {
            program.release();
            // The shape is kept; a null program makes draw and render return early until onInit
            // runs again.
            program = null;
        }
    }
}
