/*
 * Holds vertex floats in a direct, native-order buffer that is passed to GL attribute pointers.
 * enableAttribute points one attribute at a float offset, and updateData overwrites the contents
 * in place without reallocating.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {

    private final FloatBuffer buffer;

    public VertexBuffer(float[] vertices) {
        this.buffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices);
    }

    public void enableAttribute(int positionOffset, int location, int size, int stride) {
        // The offset counts floats; GL takes the data from the buffer's current position, so it is
        // rewound to 0 afterward.
        buffer.position(positionOffset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(location);
        buffer.position(0);
    }

    public void updateData(float[] vertices) {
        buffer.position(0);
        // Writes from the start; an array longer than the original capacity makes FloatBuffer.put
        // throw BufferOverflowException.
        buffer.put(vertices, 0, vertices.length);
        buffer.position(0);
    }
}
