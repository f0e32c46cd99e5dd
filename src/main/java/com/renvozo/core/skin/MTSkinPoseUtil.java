/*
 * Maps points from one coordinate set to another through a native transform, and classifies a pose
 * from a float array. A mapping is a two-step exchange on one instance. First, initMapPoints
 * flattens matched source and target lists into x,y float arrays. Then calculatePoints flattens
 * query points, has the native side map them, and rebuilds PointF objects. posEstimator runs both
 * steps on a fresh instance, and libraries load once in the static block with each failure only
 * logged.
 */
package com.renvozo.core.skin;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;

public class MTSkinPoseUtil {
    /**
     * Native handle from nativeCreate, fixed for the object's life and passed to finalizer when
     * the object is collected.
     */
    private final long nativeInstance;
    static
    {
        // Any Throwable stops the rest of this group, so a failure loading mttypes also skips mtnn
        // and mtskinanalysis. The two runtime loads below are tried separately, and each logs its
        // own failure.
        try {
            System.loadLibrary("mttypes");
            System.loadLibrary("mtnn");
            System.loadLibrary("mtskinanalysis");
        } catch (Throwable th) {
            Log.w("SkinAnalysis", "Load error : " + th);
        }
        try {
            System.loadLibrary("c++_shared");
        } catch (UnsatisfiedLinkError errorShared) {
            Log.w("SkinAnalysis", "Load error : " + errorShared);
        }
        try {
            System.loadLibrary("gnustl_shared");
        } catch (UnsatisfiedLinkError errorShared) {
            Log.w("SkinAnalysis", "Load error : " + errorShared);
        }
    }

    /**
     * Translates the native index into the enum. The native index does not follow declaration
     * order: 0 is Pos_ForeHead although its ordinal is 3, so ordinal cannot stand in for this
     * switch. Any index outside 0 to 2 gives Pos_UnKnown.
     */
    public static BeautyMorePoseType beautyMorePoseDetect(float[] floatArray)
    {
        BeautyMorePoseType beautyMorePoseType;
        int poseIndex = nativeBeautyMorePoseDetect(floatArray);
        switch (poseIndex) {
            case 0: {
                beautyMorePoseType = BeautyMorePoseType.Pos_ForeHead;
                break;
            }
            case 1: {
                beautyMorePoseType = BeautyMorePoseType.Pos_LeftFace;
                break;
            }
            case 2: {
                beautyMorePoseType = BeautyMorePoseType.Pos_RightFace;
                break;
            }
            default: {
                beautyMorePoseType = BeautyMorePoseType.Pos_UnKnown;
            }
        }
        return beautyMorePoseType;
    }

    /**
     * Each call creates and initialises a new native instance, so no mapping carries over between
     * calls.
     */
    public static ArrayList<PointF> posEstimator(ArrayList<PointF> sourcePoints, ArrayList<PointF> targetPoints, ArrayList<PointF> sourceSpecialPoints) {
        MTSkinPoseUtil mtSkinPoseUtil = new MTSkinPoseUtil();
        mtSkinPoseUtil.initMapPoints(sourcePoints, targetPoints);
        return mtSkinPoseUtil.calculatePoints(sourceSpecialPoints);
    }

    public MTSkinPoseUtil() {
        this.nativeInstance = nativeCreate();
    }


    /**
     * posName is the label returned by toString.
     */
    public enum BeautyMorePoseType {

        Pos_UnKnown("UnKnown"),
        Pos_LeftFace("左脸颊"),
        Pos_RightFace("右脸颊"),
        Pos_ForeHead("额头");

        public String posName;

        private BeautyMorePoseType(String name) {
            this.posName = name;
        }

        public String toString() {
            return posName;
        }
    }

    /**
     * Returns false without a native call if either list is null or empty or their sizes differ.
     * Each point becomes two floats at 2i and 2i+1. A null entry repeats the last non-null point
     * of the same list, or (0,0) if none came before: source [A, null, B] becomes A.x, A.y, A.x,
     * A.y, B.x, B.y.
     */
    public boolean initMapPoints(ArrayList<PointF> sourcePoints, ArrayList<PointF> targetPoints) {
        boolean is_success = false;
        if (sourcePoints != null && sourcePoints.size() > 0) {
            if (targetPoints != null && targetPoints.size() > 0) {
                if (sourcePoints.size() == targetPoints.size()) {
                    float[] pSourcePoints = new float[sourcePoints.size() * 2];
                    float[] pTargetPoints = new float[targetPoints.size() * 2];
                    PointF sourcePoint = new PointF(0.0f, 0.0f);
                    PointF targetPoint = new PointF(0.0f, 0.0f);
                    for (int index = 0; index < sourcePoints.size(); ++index) {
                        PointF tempSourcePoint = sourcePoints.get(index);
                        PointF tempTargetPoint = targetPoints.get(index);
                        if (tempSourcePoint != null) {
                            sourcePoint = tempSourcePoint;
                        }
                        if (tempTargetPoint != null) {
                            targetPoint = tempTargetPoint;
                        }
                        pSourcePoints[index * 2] = sourcePoint.x;
                        pSourcePoints[index * 2 + 1] = sourcePoint.y;
                        pTargetPoints[index * 2] = targetPoint.x;
                        pTargetPoints[index * 2 + 1] = targetPoint.y;
                    }
                    is_success = this.nativeInitMapPoints(this.nativeInstance, pSourcePoints, pTargetPoints);
                }
            }
        }
        return is_success;
    }

    /**
     * Returns null when the input is null or empty, or when the native result is null or shorter
     * than two floats; otherwise it builds one PointF per x,y pair. A null query point is sent as
     * (0,0), unlike initMapPoints, which repeats the previous point. An odd-length result drops
     * its last float, so 5 floats give 2 points.
     */
    public ArrayList<PointF> calculatePoints(ArrayList<PointF> sourceSpecialPoints) {
        ArrayList<PointF> targetPoints = null;
        if (sourceSpecialPoints != null && sourceSpecialPoints.size() > 0) {
            float[] pSoureSpecialPoints = new float[sourceSpecialPoints.size() * 2];
            PointF pSourcePoint = new PointF(0.0f, 0.0f);
            int index = 0;
            while (index < sourceSpecialPoints.size()) {
                PointF sourcePoint = sourceSpecialPoints.get(index);
                if (sourcePoint == null) {
                    sourcePoint = pSourcePoint;
                }
                pSoureSpecialPoints[index * 2] = sourcePoint.x;
                pSoureSpecialPoints[index * 2 + 1] = sourcePoint.y;
                ++index;
            }
            float[] pTargetPositionPoints = this.nativeMappingTransPoints(this.nativeInstance, pSoureSpecialPoints);
            if (pTargetPositionPoints != null && pTargetPositionPoints.length > 1) {
                targetPoints = new ArrayList();
                for (int index2 = 0; index2 < pTargetPositionPoints.length / 2; ++index2) {
                    targetPoints.add(new PointF(pTargetPositionPoints[index2 * 2], pTargetPositionPoints[index2 * 2 + 1]));
                }
            }

        }
        return targetPoints;
    }

    /**
     * Any throwable from the native free is swallowed so that super.finalize still runs.
     */
    protected void finalize() throws Throwable {
        try {
            finalizer(this.nativeInstance);
        } catch (Throwable ignored) {
        }
        super.finalize();
    }

    private static native void finalizer(long nativePtr);

    private static native long nativeCreate();

    private static native int nativeBeautyMorePoseDetect(float[] floatArray);

    private static native boolean nativeInitMapPoints(long nativePtr, float[] floatArray, float[] targetFloatArray);

    private static native float[] nativeMappingTransPoints(long nativePtr, float[] floatArray);
}
