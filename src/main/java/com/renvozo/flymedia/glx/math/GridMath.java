package com.renvozo.flymedia.glx.math;

import java.util.Random;

public final class GridMath {
    static final int GRID_SIZE = ((int) Math.sqrt(16384.0d));
    private static final float GRID_STEP = (1.0f / ((float) (GRID_SIZE - 1)));
    public static Random random = new RandomXS128();

    // The offset shifts the value positive so the int cast rounds it up
    public static int toGridIndex(float value) {
        // 1.2 gives 2 and 1.0 gives 1. This holds only for values above -16384.
        return ((int) (value + 16384.999999999996)) - 16384;
    }
}
