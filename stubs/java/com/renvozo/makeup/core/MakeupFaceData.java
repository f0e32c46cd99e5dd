package com.renvozo.makeup.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

/**
 * Stand-in for the makeup engine's face data (the native makeup renderer is not rebuilt): the face
 * count and each face's rectangle and 2D landmarks, kept by face index.
 */
public class MakeupFaceData {
    private int faceCount;
    private final SparseArray<RectF> rects = new SparseArray<>();
    private final SparseArray<PointF[]> landmarks = new SparseArray<>();

    /** The engine's handle; 0, as no native engine holds this data. */
    public long nativeInstance() {
        return 0;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }

    public void setFaceRect(RectF rect, int index) {
        rects.put(index, rect);
    }

    public void setFaceLandmark2D(PointF[] points, int index) {
        landmarks.put(index, points);
    }
}
