/*
 * Base for drawable GL shapes that share a vertex buffer and an optional index buffer, while
 * subclasses bind attributes and issue draw calls. setVertices must run before updateVertices,
 * which writes into the existing buffer rather than allocating a new one.
 */
package app.render;

import com.renvozo.gl.basis.GlProgram;

public abstract class GlShape {
    VertexBuffer vertexBuffer;
    IndexBuffer  indexBuffer;

    public void setVertices(float[] vertices) {
        this.vertexBuffer = new VertexBuffer(vertices);
    }

    public void setIndices(short[] indices) {
        this.indexBuffer = new IndexBuffer(indices);
    }

    public void updateVertices(float[] vertices) {
        this.vertexBuffer.updateData(vertices);
    }

    public abstract void setupAttributes(GlProgram program);

    public abstract void drawArrays();

    public abstract void drawElements();

    public abstract void scaleVertices(float x, float y);
}
