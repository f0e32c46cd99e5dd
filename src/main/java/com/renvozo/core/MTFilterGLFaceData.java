/*
 * Wraps a native face-description object that is created in the constructor and released in
 * finalize. Its setters convert Java geometry (points and rectangles) into flat float arrays and
 * pass them with the handle and a face index. MTFilterGLRender.setFaceData reads this handle
 * through nativeInstance().
 */
package com.renvozo.core;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.core.types.NDebug;

public class MTFilterGLFaceData {

    /**
     * Fixed for the object's lifetime. It is released once, in finalize.
     */
    private final long nativeInstance;

    public MTFilterGLFaceData() {
        nativeInstance = nativeCreate();
    }

    public long nativeInstance() {
        return nativeInstance;
    }

    @Override
    protected void finalize() {
        try {
            NDebug.e(NDebug.TAG, "java finalize imageEffect FaceData obj address=" + nativeInstance);
            nativeFinalizer(nativeInstance);
        } finally {
            try {
                super.finalize();
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        }
    }

    private static native long nativeCreate();

    private static native void nativeFinalizer(long handle);

    private static native boolean nativeSetFaceCount(long handle, int count);

    private static native boolean nativeSetLandmark2D(long handle, int index, int landmarkCount, float[] points);

    private static native boolean nativeSetFaceRect(long handle, int count, float[] faceRect);

    /**
     * The native call's boolean result is discarded.
     */
    public void setFaceCount(int value) {
        nativeSetFaceCount(nativeInstance, value);
    }

    /**
     * Interleaves the coordinates as x,y pairs. For example, landmarks (1,2) and (3,4) become
     * [1,2,3,4] with a count of 2. A null or empty array returns false without any native call.
     */
    public boolean setFaceLandmark2D(PointF[] landmarks, int faceIndex) {
        boolean result = false;
        if (landmarks != null && landmarks.length > 0) {
            float[] details = new float[landmarks.length * 2];
            for (int i = 0; i < landmarks.length; i++) {
                details[i * 2] = landmarks[i].x;
                details[i * 2 + 1] = landmarks[i].y;
            }
            result = nativeSetLandmark2D(nativeInstance, faceIndex, landmarks.length, details);
        }

        return result;
    }

    private static native boolean nativeSetGender(long handle, int index, int genderData);

    public boolean setGender(int gender, int index) {
        return nativeSetGender(nativeInstance, index, gender);
    }

    /**
     * Packs the rectangle as left, top, right, bottom. rect must be non-null.
     */
    public void setFaceRect(RectF rect, int faceIndex) {
        float[] data = new float[4];
        data[0] = rect.left;
        data[1] = rect.top;
        data[2] = rect.right;
        data[3] = rect.bottom;
        nativeSetFaceRect(nativeInstance, faceIndex, data);
    }

}
