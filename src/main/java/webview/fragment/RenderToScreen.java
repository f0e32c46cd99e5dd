/*
 * Builds a GL program for one textured quad on the first draw and keeps its handle until release,
 * which also makes the next draw build it again. Each draw feeds vertex positions and texture
 * coordinates as two floats per vertex and binds one texture from the array to unit 0. It then
 * draws a four-vertex strip and undoes the attribute and texture bindings. Every call issues
 * GLES20 commands, so it has to run on a thread whose GL context is current.
 */
package webview.fragment;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture as a quad (triangle strip of 4 vertices) into the current surface, with a 2x2
 * texture-coordinate matrix and a 4x4 position matrix.
 */
public class RenderToScreen {
    /**
     * The position gets z 0 and w 1 before uMvp transforms it. The texture coordinate is
     * multiplied by the 2x2 uTex, so a flip or rotation of the texture needs only a different
     * matrix, not different buffers.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "uniform mat4 uMvp;\n"
                    + "uniform mat2 uTex;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMvp * vec4(aPosition, 0.0, 1.0);\n"
                    + "  vTexCoord = uTex * aTexCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                    + "}\n";

    /**
     * Used only in draw's guard: an array holding fewer textures than this makes draw return
     * without drawing.
     */
    private final int textureCount;
    /**
     * 0 stands for "not built": ensureProgram builds only while it is 0, and release resets it to
     * 0.
     */
    private int program;

    /** textureCount: how many textures each draw takes (the first is drawn). */
    public RenderToScreen(int textureCount) {
        this.textureCount = textureCount;
    }

    /**
     * Returns the new shader handle after compiling. The caller attaches it and deletes it once
     * the program is linked.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void ensureProgram() {
        if (program != 0) {
            return;
        }
        program = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting attached shaders only marks them: GL frees them when the program goes, and the
        // linked program keeps working.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    public void draw(FloatBuffer vertices, FloatBuffer texCoords, int[] textures, int target, int index,
                     float[] texMatrix2x2, float[] mvpMatrix4x4) {
        // A null or short array ends the call before any GL state is touched, so nothing is drawn
        // that frame.
        if (textures == null || textures.length < textureCount) {
            return;
        }
        // Built lazily so the constructor needs no GL context; the first draw has to run on the GL
        // thread.
        ensureProgram();
        GLES20.glUseProgram(program);
        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(aPosition);
        // Stride 8 is two floats of 4 bytes each. Buffers from BufferUtils.createFloatBuffer start
        // at position 0, so four vertices take 8 floats.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Both arrays are read from offset 0 and are not transposed, so they are column-major: 16
        // floats for uMvp and 4 for uTex.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix4x4, 0);
        GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix2x2, 0);
        // Sampler value 0 in the uniform below refers to this unit, TEXTURE0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textures[index]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // A strip of 4 vertices makes two triangles, (v0,v1,v2) and (v1,v2,v3). Corners ordered
        // bottom-left, bottom-right, top-left, top-right therefore fill the whole rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture leaves no state from this draw behind for
        // other GL code on the same context.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Has to run on the GL thread while the context is current; a later draw builds a fresh
     * program.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
