/*
 * Reads and writes single cells of a column-major 4x4 matrix held as a float array. The cells are
 * the scale on the diagonal of the first two columns and the X and Y translation in the last
 * column. Each call touches exactly one element, so the array must hold at least 14 floats.
 */
package com.renvozo.library.uxkit.util.codingUtil;

/**
 * Reads and writes the scale and translation of a 4x4 OpenGL matrix (column-major float[16]).
 */
public final class Matrix4Util {

    private static final int SCALE_X = 0;
    /**
     * Column-major index is column * 4 + row, so 5 is row 1 of column 1.
     */
    private static final int SCALE_Y = 5;
    private static final int TRANSLATE_X = 12;
    private static final int TRANSLATE_Y = 13;

    private Matrix4Util() {
    }

    public static float getScaleX(float[] matrix) {
        return matrix[SCALE_X];
    }

    public static void setScaleX(float[] matrix, float scaleX) {
        matrix[SCALE_X] = scaleX;
    }

    public static void setScaleY(float[] matrix, float scaleY) {
        matrix[SCALE_Y] = scaleY;
    }

    public static float getTranslateX(float[] matrix) {
        return matrix[TRANSLATE_X];
    }

    public static void setTranslateX(float[] matrix, float translateX) {
        matrix[TRANSLATE_X] = translateX;
    }

    public static float getTranslateY(float[] matrix) {
        return matrix[TRANSLATE_Y];
    }

    public static void setTranslateY(float[] matrix, float translateY) {
        matrix[TRANSLATE_Y] = translateY;
    }
}
