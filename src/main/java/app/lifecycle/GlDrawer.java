/*
 * Draws a textured four-vertex strip into a given framebuffer. Two programs share one vertex
 * shader and are built lazily, one per texture kind, then reused. Each draw picks the program,
 * binds the framebuffer, loads both matrices, binds the textures and draws. It then resets the
 * texture and framebuffer bindings to 0. release deletes the programs and must run on the same GL
 * context; a later draw builds them again.
 */
package app.lifecycle;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import graphics.shader.ShaderHelper;

/**
 * Draws textures (2D or camera OES) into a framebuffer over a quad, with a vertex matrix and a
 * texture-coordinate matrix. The programs are built on first use, on the GL thread.
 */
public class GlDrawer {
    /**
     * The texture matrix is applied to the coordinate before xy is taken, so the 4x4 rotate and
     * mirror matrices of GlConstants work directly here.
     */
    private static final String VERTEX = "attribute vec4 position;\n"
            + "attribute vec4 texcoord;\n"
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * position;\n"
            + "    v_texcoord = (uTexMatrix * texcoord).xy;\n"
            + "}";
    private static final String FRAGMENT_2D = "precision mediump float;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, v_texcoord);\n"
            + "}";
    /**
     * Camera frames arrive as external OES textures, which need this extension and
     * samplerExternalOES.
     */
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, v_texcoord);\n"
            + "}";

    private final int textureCount;
    private int program2d;
    private int programOes;

    /**
     * textureCount: how many of the given textures each draw samples (the first ones).
     */
    public GlDrawer(int textureCount) {
        // Zero or negative counts become 1.
        this.textureCount = Math.max(1, textureCount);
    }

    public void draw(FloatBuffer vertices, FloatBuffer texCoords, int[] textures, int target, int framebuffer,
                     float[] mvpMatrix, float[] texMatrix) {
        // The program is chosen, and built on first use, before anything is bound.
        int program = programFor(target);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glUseProgram(program);
        // Attribute and uniform locations are looked up again on every draw rather than stored.
        int position = GLES20.glGetAttribLocation(program, "position");
        int texcoord = GLES20.glGetAttribLocation(program, "texcoord");
        // Transpose is false because the matrices are column-major, as android.opengl.Matrix makes
        // them.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Binds units 0 to n-1, where n is the smaller of textureCount and the array length. A
        // count of 2 with three textures binds the first two.
        for (int i = 0; i < Math.min(textureCount, textures.length); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textures[i]);
        }
        // Only unit 0 is given to the sampler, so the shader reads just the first texture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // The pointer calls read from the buffer's current position, and these buffers may be
        // shared, so they are rewound first.
        vertices.position(0);
        texCoords.position(0);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texcoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texcoord);
        // Four vertices as a strip give two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texcoord);
        // This unbinds only the active unit, which is the last one bound in the loop.
        GLES20.glBindTexture(target, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private int programFor(int target) {
        if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            if (programOes == 0) {
                programOes = ShaderHelper.buildProgram(VERTEX, FRAGMENT_OES);
            }
            return programOes;
        }
        if (program2d == 0) {
            program2d = ShaderHelper.buildProgram(VERTEX, FRAGMENT_2D);
        }
        return program2d;
    }

    /**
     * Ids are reset to 0 so that programFor builds fresh programs on the next draw.
     */
    public void release() {
        if (program2d != 0) {
            GLES20.glDeleteProgram(program2d);
            program2d = 0;
        }
        if (programOes != 0) {
            GLES20.glDeleteProgram(programOes);
            programOes = 0;
        }
    }
}
