package com.renvozo.core.face;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Face data in the form the effect engine reads: per face its rect, 2D landmarks and the 83-point
 * set, with the size of the image they were detected in. The engine reads it by its handle.
 */
public class EffectFaceData {
    private static final AtomicLong NEXT_INSTANCE = new AtomicLong(1);
    public static final int MAX_FACE_COUNT = 10;

    private final long instance = NEXT_INSTANCE.getAndIncrement();
    private int faceCount;
    private int detectWidth;
    private int detectHeight;
    private final RectF[] faceRects = new RectF[MAX_FACE_COUNT];
    private final PointF[][] landmarks2D = new PointF[MAX_FACE_COUNT][];
    private final PointF[][] landmarks83 = new PointF[MAX_FACE_COUNT][];

    public long nativeInstance() {
        return instance;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = Math.min(faceCount, MAX_FACE_COUNT);
    }

    public int getFaceCount() {
        return faceCount;
    }

    public void setDetectSize(int width, int height) {
        detectWidth = width;
        detectHeight = height;
    }

    public void setFaceRect(RectF rect, int faceIndex) {
        faceRects[faceIndex] = rect == null ? null : new RectF(rect);
    }

    public void setFaceLandmark2D(PointF[] points, int faceIndex) {
        landmarks2D[faceIndex] = points;
    }

    public void setFaceLandmark83(PointF[] points, int faceIndex) {
        landmarks83[faceIndex] = points;
    }

    /** The face's 2D landmarks, or null when none were set. */
    public PointF[] getFaceLandmark2D(int faceIndex) {
        return faceIndex >= 0 && faceIndex < faceCount ? landmarks2D[faceIndex] : null;
    }
}
