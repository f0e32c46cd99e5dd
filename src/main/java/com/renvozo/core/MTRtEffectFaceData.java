/*
 * Holds up to ten faces in fixed-size arrays, one slot per face index. The count and the detect
 * size tell how many slots are filled and which image size the coordinates belong to.
 */
package com.renvozo.core;

import android.graphics.PointF;
import android.graphics.RectF;

/** Face data in the form the real-time effect renderer reads: per face its id, rect, points, gender and age. */
public class MTRtEffectFaceData {
    public enum RtEffectGender { UNDEFINE_GENDER, MALE, FEMALE }

    private static final int MAX_FACES = 10;

    private int faceCount;
    private int detectWidth;
    private int detectHeight;
    private final int[] ids = new int[MAX_FACES];
    private final RectF[] rects = new RectF[MAX_FACES];
    private final PointF[][] landmarks = new PointF[MAX_FACES][];
    private final RtEffectGender[] genders = new RtEffectGender[MAX_FACES];
    private final int[] ages = new int[MAX_FACES];

    public void setFaceCount(int faceCount) {
        // A count above ten is clamped, so a count of 12 is stored as 10.
        this.faceCount = Math.min(faceCount, MAX_FACES);
    }

    public void setDetectSize(int width, int height) {
        detectWidth = width;
        detectHeight = height;
    }

    /**
     * Indexes are not checked against faceCount. Any index from 0 to 9 is stored, and 10 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setFaceID(int faceIndex, int id) {
        ids[faceIndex] = id;
    }

    public void setFaceRect(int faceIndex, RectF rect) {
        // The rect is copied, so the caller may reuse its RectF. The landmark array below is kept
        // as given, so later changes to it show here.
        rects[faceIndex] = rect == null ? null : new RectF(rect);
    }

    public void setFaceLandmark2D(PointF[] points, int faceIndex) {
        landmarks[faceIndex] = points;
    }

    public void setGender(int faceIndex, RtEffectGender gender) {
        genders[faceIndex] = gender;
    }

    public void setAge(int faceIndex, int age) {
        ages[faceIndex] = age;
    }
}
