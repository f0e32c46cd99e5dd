/*
 * Builds static vertex buffers and texture matrices once, when the class loads. Several public
 * names point at the same buffer or array object. Changing one array, or moving a buffer's
 * position, therefore affects every name that shares it.
 */
package app.lifecycle;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL data of the camera render: the full quad, and 4x4 matrices (column-major) that
 * rotate or mirror texture coordinates about the texture's centre.
 */
public class GlConstants {
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. QUAD_TEX
     * gives the matching texture corner for each.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public static final FloatBuffer VERTEX_BUFFER = buffer(QUAD);
    public static final FloatBuffer TEX_COORD_BUFFER = buffer(QUAD_TEX);
    public static final FloatBuffer DEFAULT_PROGRAM = VERTEX_BUFFER;
    public static final FloatBuffer PROGRAM_ID = VERTEX_BUFFER;
    public static final FloatBuffer VERTEX_COUNT = TEX_COORD_BUFFER;

    /**
     * With 0 degrees and no mirror, the two translations cancel and the result is the identity.
     */
    public static final float[] MVP_MATRIX = rotation(0, false);
    public static final float[] FBO_TEX_MATRIX = rotation(0, false);
    public static final float[] DEFAULT_TEXTURE_MATRIX = rotation(0, false);
    /**
     * Mirroring maps x to 1 - x, so (0.2, 0.3) becomes (0.8, 0.3).
     */
    public static final float[] MIRROR_TEXTURE_MATRIX = rotation(0, true);
    public static final float[] TEXTURE_COORDS = DEFAULT_TEXTURE_MATRIX;
    public static final float[] TEXTURE_COORDS_MIRRORED = MIRROR_TEXTURE_MATRIX;

    public static final float[] TEX_MATRIX_0 = rotation(0, false);
    public static final float[] TEX_MATRIX_90 = rotation(90, false);
    public static final float[] TEX_MATRIX_180 = rotation(180, false);
    public static final float[] TEX_MATRIX_270 = rotation(270, false);
    public static final float[] ROTATION_0_COORDS = TEX_MATRIX_0;
    public static final float[] ROTATION_90_COORDS = TEX_MATRIX_90;
    public static final float[] ROTATION_180_COORDS = TEX_MATRIX_180;
    public static final float[] ROTATION_270_COORDS = TEX_MATRIX_270;
    public static final float[] DEFAULT_COORDS = TEX_MATRIX_0;
    /**
     * By rotation / 90.
     */
    public static final float[][] ROTATION_COORDS = {TEX_MATRIX_0, TEX_MATRIX_90, TEX_MATRIX_180, TEX_MATRIX_270};

    private static FloatBuffer buffer(float[] values) {
        // Allocates 4 bytes per float, direct and in native order, so GL can read the buffer as a
        // client-memory vertex array. The position is reset because put advances it.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Rotates by the angle (counter-clockwise) about (0.5, 0.5); mirror flips x first.
     */
    static float[] rotation(int degrees, boolean mirror) {
        // Each Matrix call multiplies on the right, so a point goes through the steps in reverse.
        // At 90 degrees, (1, 0.5) shifts to (0.5, 0), rotates to (0, 0.5) and shifts back to (0.5,
        // 1).
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(m, 0, degrees, 0f, 0f, 1f);
        if (mirror) {
            Matrix.scaleM(m, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0f);
        return m;
    }
}
