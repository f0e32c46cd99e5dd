package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the animal data that the AR kernel renders with (the kernel is a native renderer,
 * not rebuilt here): it keeps what it is given, per animal, under a handle the kernel reads it by.
 */
public class ARKernelAnimalInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();

    public long getNativeInstance() {
        return nativeInstance;
    }

    private static final int MAX_ANIMALS = 10;

    private int animalCount;
    private final int[] ids = new int[MAX_ANIMALS];
    private final int[] labels = new int[MAX_ANIMALS];
    private final float[] scores = new float[MAX_ANIMALS];
    private final float[][] rects = new float[MAX_ANIMALS][];
    private final float[][] landmarks = new float[MAX_ANIMALS][];

    public void setAnimalCount(int animalCount) {
        this.animalCount = animalCount;
    }

    public void setAnimalID(int index, int id) {
        ids[index] = id;
    }

    /** 1 cat, 2 dog, 0 other. */
    public void setAnimalLabel(int index, int label) {
        labels[index] = label;
    }

    public void setScore(int index, float score) {
        scores[index] = score;
    }

    public void setAnimalRect(int index, float left, float top, float width, float height) {
        rects[index] = new float[]{left, top, width, height};
    }

    public void setLandmark2D(int index, float[] points) {
        landmarks[index] = points;
    }
}
