/*
 * Wraps one GLES 2 program that draws a textured quad as a four-vertex triangle strip. Sources
 * come from assets in the constructor or are set by a subclass before init, which builds the
 * program once through onInit and looks up the attribute and matrix locations. Each draw makes the
 * program current, calls onPreDraw for uniforms, points both attributes at the caller's buffers,
 * draws, and disables the attributes again. destroy deletes the program and clears the flag so
 * init can build it anew.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import app.shader.GlUtils;
import graphics.shader.ShaderHelper;

/**
 * One GLES program over a quad: sources from the assets (or set by the subclass before onInit),
 * "position" and "texcoord" attributes and an optional "uMVPMatrix". init, every draw and destroy
 * run on the GL thread.
 */
public class ShaderTune {
    protected Context context;
    protected String vertexSource;
    protected String fragmentSource;
    protected int programHandle;
    /**
     * These stay at -1 when the program is not built or the shader lacks the name, and draws skip
     * any location below zero.
     */
    protected int positionLocation = -1;
    protected int texCoordLocation = -1;
    protected int matrixLocation = -1;
    protected float[] matrix = new float[16];
    private boolean initialized;

    public ShaderTune(Context context, String vertexAsset, String fragmentAsset) {
        this.context = context;
        Matrix.setIdentityM(matrix, 0);
        if (vertexAsset != null) {
            vertexSource = GlUtils.readShaderAsset(vertexAsset);
        }
        if (fragmentAsset != null) {
            fragmentSource = GlUtils.readShaderAsset(fragmentAsset);
        }
    }

    /**
     * Builds the program once.
     */
    public void init() {
        if (!initialized) {
            initialized = true;
            onInit();
        }
    }

    protected void onInit() {
        // With either source missing, nothing is built and programHandle stays 0, so every draw
        // returns at once.
        if (vertexSource != null && fragmentSource != null) {
            programHandle = ShaderHelper.buildProgram(vertexSource, fragmentSource);
            positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
            texCoordLocation = GLES20.glGetAttribLocation(programHandle, "texcoord");
            matrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setMatrix(float[] matrix) {
        // The matrix is copied rather than kept, so the array needs at least 16 entries; null
        // leaves the current matrix, which is identity at first.
        if (matrix != null) {
            System.arraycopy(matrix, 0, this.matrix, 0, 16);
        }
    }

    /**
     * Draws the texture (unit 0) over the given quad.
     */
    public void setInputTexture(int textureId, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        drawWithBuffers(positionBuffer, texCoordBuffer);
    }

    protected void onPreDraw() {
        if (matrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        }
    }

    protected void drawArrays() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void drawWithBuffers(FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
        if (programHandle == 0) {
            return;
        }
        GLES20.glUseProgram(programHandle);
        onPreDraw();
        if (positionBuffer != null && positionLocation >= 0) {
            // glVertexAttribPointer reads from the buffer's current position, so the buffer is
            // rewound first. Each vertex takes two tightly packed floats, so the four vertices
            // need eight floats.
            positionBuffer.position(0);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
        }
        if (texCoordBuffer != null && texCoordLocation >= 0) {
            texCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }
        drawArrays();
        // Disabling the arrays after the draw keeps them from staying enabled for whatever is
        // drawn next.
        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
    }

    public void destroy() {
        if (initialized) {
            initialized = false;
            onDestroy();
        }
    }

    protected void onDestroy() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            // Zeroing the handle makes later draws return early instead of using a deleted
            // program.
            programHandle = 0;
        }
    }
}
