/*
 * Draws a quad as a six-vertex triangle fan around the centre, with each vertex packing x, y, u
 * and v into four floats. The constructor uploads the vertices, and setupAttributes points
 * position at float offset 0 and texture coordinates at float offset 2, both with a 16-byte
 * stride. scaleVertices rebuilds the positions from the unscaled corners and overwrites the same
 * buffer, and drawElements draws only after setIndices has supplied indices.
 */
package app.render;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlProgram;

public class QuadShape extends GlShape {
    // triangle fan around the centre, each vertex as x, y, u, v
    public  float[] vertices = new float[]{
            0.0F, 0.0F, 0.5F, 0.5F,
            -1.0F, -1.0F, 0.0F, 1.0F,
            1.0F, -1.0F, 1.0F, 1.0F,
            1.0F, 1.0F, 1.0F, 0.0F,
            -1.0F, 1.0F, 0.0F, 0.0F,
            -1.0F, -1.0F, 0.0F, 1.0F};

    public QuadShape() {
        setVertices(vertices);
    }

    @Override
    public void setupAttributes(GlProgram program) {
        // Offsets count floats while the stride counts bytes: 4 floats of 4 bytes each give 16.
        this.vertexBuffer.enableAttribute(0, program.getPositionLocation(), 2, 4 * 4);
        this.vertexBuffer.enableAttribute(2, program.getTexCoordLocation(), 2, 4 * 4);
    }

    /**
     * Unscaled positions, kept apart so each scale starts from the base shape instead of
     * compounding earlier scales.
     */
    private float[] corners = new float[]{
            0.0F, 0.0F, // centre
            -1.0F, -1.0F, // bottom left
            1.0F, -1.0F, // bottom right
            1.0F, 1.0F, // top right
            -1.0F, 1.0F, // top left
            -1.0F, -1.0F, // bottom left
    };

    @Override
    public void drawArrays() {
        // Six vertices: the centre, the four corners, then bottom left again to close the fan.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);
    }

    @Override
    public void drawElements() {
        if (indexBuffer != null) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getBufferId());
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.getCount(), GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    @Override
    public void scaleVertices(float x, float y) {
        // For example x = 0.5, y = 1 moves bottom left to (-0.5, -1); texture coordinates stay
        // fixed and the 24 floats still fit the buffer.
        vertices = new float[]{
                corners[0] * x, corners[1] * y, 0.5F, 0.5F,
                corners[2] * x, corners[3] * y, 0.0F, 1.0F,
                corners[4] * x, corners[5] * y, 1.0F, 1.0F,
                corners[6] * x, corners[7] * y, 1.0F, 0.0F,
                corners[8] * x, corners[9] * y, 0.0F, 0.0F,
                corners[10] * x, corners[11] * y, 0.0F, 1.0F,
        };
        vertexBuffer.updateData(vertices);
    }
}
