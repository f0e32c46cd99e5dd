package com.renvozo.gl.basis;

import android.opengl.GLES20;

import graphics.shader.ShaderHelper;

/**
 * A linked GLES program with the locations of its "position" and "texcoord" attributes.
 * Must be made and used on the GL thread.
 */
public class GlProgram {
    private int programId;
    private final int positionLocation;
    private final int texCoordLocation;

    public GlProgram(String vertexSource, String fragmentSource) {
        programId = ShaderHelper.buildProgram(vertexSource, fragmentSource);
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "texcoord");
    }

    public int getProgramId() {
        return programId;
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
