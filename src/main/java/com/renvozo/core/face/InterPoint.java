package com.renvozo.core.face;

import android.graphics.PointF;

import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The face points that the effect engine interpolates from the detected landmarks of an image
 * (171 points a face in the engine). The interpolation is the native engine's and is not rebuilt
 * here: run keeps each face's detected landmarks, and getLandmarks hands them out for either type.
 */
public class InterPoint {
    private static final AtomicLong NEXT_INSTANCE = new AtomicLong(1);

    public enum PointType { NORMAL, TYPE_171 }

    private final long instance = NEXT_INSTANCE.getAndIncrement();
    private PointF[][] faces = new PointF[0][];

    /** Takes the faces of faceData found in image; false when either is missing. */
    public boolean run(NativeBitmap image, EffectFaceData faceData) {
        if (image == null || faceData == null) {
            faces = new PointF[0][];
            return false;
        }
        faces = new PointF[faceData.getFaceCount()][];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = faceData.getFaceLandmark2D(i);
        }
        return true;
    }

    /** The face's points, or null for a face that isn't there. */
    public ArrayList<PointF> getLandmarks(int faceIndex, PointType type) {
        if (faceIndex < 0 || faceIndex >= faces.length || faces[faceIndex] == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(faces[faceIndex]));
    }

    public long nativeInstance() {
        return instance;
    }
}
