/*
 * Stand-in for the makeup engine's face data (the engine is native and not rebuilt here): the
 * faces the engine is handed, each a rect and its 2D landmarks by index. There is no native
 * object, so nativeInstance() is 0.
 */
package com.renvozo.makeup.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

public class MakeupFaceData {
    private int faceCount;
    private final SparseArray<RectF> faceRects = new SparseArray<>();
    private final SparseArray<PointF[]> landmarks = new SparseArray<>();

    public long nativeInstance() {
        return 0L;
    }

    public void setFaceCount(int count) {
        faceCount = count;
    }

    public void setFaceRect(RectF rect, int index) {
        faceRects.put(index, rect == null ? null : new RectF(rect));
    }

    public void setFaceLandmark2D(PointF[] points, int index) {
        landmarks.put(index, points);
    }
}
