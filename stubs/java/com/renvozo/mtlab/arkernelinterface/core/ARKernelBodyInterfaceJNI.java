package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the body data that the AR kernel renders with (the kernel is a native renderer,
 * not rebuilt here): it keeps what it is given, per body, under a handle the kernel reads it by.
 */
public class ARKernelBodyInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();

    public long getNativeInstance() {
        return nativeInstance;
    }

    private static final int MAX_BODIES = 4;

    private int bodyCount;
    private final float[][] points = new float[MAX_BODIES][];
    private final float[][] scores = new float[MAX_BODIES][];
    private final int[] heights = new int[MAX_BODIES];

    public void setBodyCount(int bodyCount) {
        this.bodyCount = bodyCount;
    }

    public void setBodyData(int index, float[] points, float[] scores, int height) {
        this.points[index] = points;
        this.scores[index] = scores;
        heights[index] = height;
    }
}
