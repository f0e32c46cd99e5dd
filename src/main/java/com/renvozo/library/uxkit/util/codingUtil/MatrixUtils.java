/*
 * Reads and writes single entries of an Android Matrix and works with rotation angles in degrees.
 * Each matrix method first copies the nine values into one shared static array. The setters then
 * change only the named entry and write all nine values back.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.Matrix;

import androidx.annotation.NonNull;

public class MatrixUtils {
    /**
     * Reused by every call, so the values from one call are overwritten by the next.
     */
    private static float[] values = new float[9];

    /********* rotation *********/
    public static boolean isRightAngle(float rotation) {
        // Rounds to the nearest whole degree first, so 89.6 counts as 90; 270 is not one of the
        // listed angles.
        return Math.round(rotation) == 0 || Math.round(rotation) == 90 ||
                Math.round(rotation) == 180 || Math.round(rotation) == -90 || Math.round(rotation) == -180;
    }

    // Returns the rotation needed to reach the nearest right angle.
    public static float getRightAngleDelta(float rotation) {
        if (rotation < -180) {
            return -180 - rotation;
        } else if (rotation > 180) {
            return 180 - rotation;
        }
        float[] deltas = new float[]{
                -rotation, 90 - rotation, 180 - rotation,
                -90 - rotation, -180 - rotation
        };
        float smallest = Math.min(Math.min(Math.min(Math.min(Math.abs(deltas[0]), Math.abs(deltas[1])),
                Math.abs(deltas[2])), Math.abs(deltas[3])), Math.abs(deltas[4]));
        for (float delta : deltas) {
            if (smallest == Math.abs(delta)) {
                return delta;
            }
        }
        return deltas[0];
    }

    public static float getRotation(@NonNull Matrix matrix) {
        matrix.getValues(values);
        // For a pure 90-degree postRotate, MSCALE_X is 0 and MSKEW_X is -1; atan2 then gives -90
        // degrees, and negating it returns 90.
        return (float) (-Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    public static float getScale(@NonNull Matrix matrix) {
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        // The scale is the length of the first column, so rotation does not change it; for
        // example, a scale of 2 rotated 90 degrees has scaleX 0 and skewY 2, which gives 2.
        float scaleY = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + scaleY * scaleY);
    }

    public static float getScaleX(@NonNull Matrix matrix) {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public static void setScaleX(@NonNull Matrix matrix, float scale) {
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = scale;
        matrix.setValues(values);
    }


    public static float getTranslateX(@NonNull Matrix matrix) {
        matrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    public static void setTranslateX(@NonNull Matrix matrix, float translateX) {
        matrix.getValues(values);
        values[Matrix.MTRANS_X] = translateX;
        matrix.setValues(values);
    }

    public static float getTranslateY(@NonNull Matrix matrix) {
        matrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    public static void setTranslateY(@NonNull Matrix matrix, float translateY) {
        matrix.getValues(values);
        values[Matrix.MTRANS_Y] = translateY;
        matrix.setValues(values);
    }

    public static void setScaleY(@NonNull Matrix matrix, float scaleY) {
        matrix.getValues(values);
        values[Matrix.MSCALE_Y] = scaleY;
        matrix.setValues(values);
    }

}
