/*
 * Each setter writes into one face's slot in arrays fixed at ten entries, so a face index outside
 * 0 to 9 throws ArrayIndexOutOfBoundsException. Arrays passed in are kept as given, not copied,
 * and only getNativeInstance and getGender read anything back.
 */
package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the face data that the AR kernel renders with (the kernel is a native renderer,
 * not rebuilt here): it keeps what it is given, per face.
 */
public class ARKernelFaceInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private static final int MAX_FACES = 10;

    private final long nativeInstance = newHandle();
    private int faceCount;
    private int detectWidth;
    private int detectHeight;
    private final int[] ids = new int[MAX_FACES];
    private final int[] genders = new int[MAX_FACES];
    private final int[] ages = new int[MAX_FACES];
    private final int[] races = new int[MAX_FACES];
    private final int[] pointCounts = new int[MAX_FACES];
    private final float[][] rects = new float[MAX_FACES][];
    private final float[][] landmarks = new float[MAX_FACES][];
    private final float[][] visibilities = new float[MAX_FACES][];
    private final int[] emotionCounts = new int[MAX_FACES];
    private final float[][] emotionFactors = new float[MAX_FACES][];

    public long getNativeInstance() {
        return nativeInstance;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }

    public void setDetectSize(int width, int height) {
        detectWidth = width;
        detectHeight = height;
    }

    public void setFaceID(int faceIndex, int id) {
        ids[faceIndex] = id;
    }

    public void setFaceRect(int faceIndex, float left, float top, float width, float height) {
        rects[faceIndex] = new float[]{left, top, width, height};
    }

    public void setPointCount2D(int faceIndex, int count) {
        pointCounts[faceIndex] = count;
    }

    public void setFacialLandmark2D(int faceIndex, float[] points) {
        landmarks[faceIndex] = points;
    }

    public void setFacialLandmark2DVisible(int faceIndex, float[] visibility) {
        visibilities[faceIndex] = visibility;
    }

    /** 1 male, 2 female, 3 undefined. */
    public void setGender(int faceIndex, int gender) {
        genders[faceIndex] = gender;
    }

    public int getGender(int faceIndex) {
        return genders[faceIndex];
    }

    public void setAge(int faceIndex, int age) {
        ages[faceIndex] = age;
    }

    public void setRace(int faceIndex, int race) {
        races[faceIndex] = race;
    }

    public void setFaceEmotionCount(int faceIndex, int count) {
        emotionCounts[faceIndex] = count;
    }

    public void setFaceEmotionFactor(int faceIndex, float[] factors) {
        emotionFactors[faceIndex] = factors;
    }
}
