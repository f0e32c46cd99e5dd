/*
 * Uploads a short index array once into a GL element array buffer and keeps its id and index count
 * for indexed draws. It must run on a thread with a current GL context, and it leaves the element
 * buffer binding cleared afterward.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class IndexBuffer {

    private final int bufferId;
    private final int count;

    public IndexBuffer(short[] indices) {
        this.count = indices.length;
        int[] bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        // An id of 0 means no buffer was generated, so construction fails instead of keeping an
        // unusable id.
        if (bufferIds[0] == 0) {
            throw new RuntimeException("Could not create a new buffer");
        }
        bufferId = bufferIds[0];

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
        // Two bytes per short, in native order so GL reads the values as written.
        ShortBuffer buffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(indices);
        // put left the position at the end; rewinding lets glBufferData read from the first index.
        buffer.position(0);
        // Size is in bytes: six indices give a capacity of 6 and 12 bytes uploaded.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer.capacity() * 2, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getCount() {
        return count;
    }
}
