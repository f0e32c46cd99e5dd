package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the hand data that the AR kernel renders with (the kernel is a native renderer,
 * not rebuilt here): it keeps what it is given, per hand, under a handle the kernel reads it by.
 */
public class ARKernelHandInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();

    public long getNativeInstance() {
        return nativeInstance;
    }

    private static final int MAX_HANDS = 10;

    private int handCount;
    private final int[] ids = new int[MAX_HANDS];
    private final float[] scores = new float[MAX_HANDS];
    private final float[] actionScores = new float[MAX_HANDS];
    private final int[] actions = new int[MAX_HANDS];
    private final float[][] rects = new float[MAX_HANDS][];
    private final float[][] handPoints = new float[MAX_HANDS][];
    private final int[] keyPointCounts = new int[MAX_HANDS];
    private final float[][] keyPoints = new float[MAX_HANDS][];

    public void setHandCount(int handCount) {
        this.handCount = handCount;
    }

    public void setHandID(int index, int id) {
        ids[index] = id;
    }

    public void setHandScore(int index, float score) {
        scores[index] = score;
    }

    public void setHandActionScore(int index, float score) {
        actionScores[index] = score;
    }

    public void setHandRect(int index, float left, float top, float width, float height) {
        rects[index] = new float[]{left, top, width, height};
    }

    public void setHandPoint(int index, float x, float y) {
        handPoints[index] = new float[]{x, y};
    }

    public void setHandAction(int index, int action) {
        actions[index] = action;
    }

    public void setHandKeyPointsCount(int index, int count) {
        keyPointCounts[index] = count;
    }

    /** Interleaved x, y pairs; copied, as the caller reuses its buffer for the next hand. */
    public void setHandKeyPoints(int index, float[] points) {
        keyPoints[index] = points.clone();
    }
}
