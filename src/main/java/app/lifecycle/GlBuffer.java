package app.lifecycle;

import android.opengl.GLES20;

/**
 * The vertex buffer object a draw reads its vertices from; 0 (the default) means the vertices
 * come from client memory.
 */
public class GlBuffer {
    public int bufferId;

    public void bind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
    }
}
