/*
 * Holds the results of body-pose detection: a native data object created with a body-count limit,
 * plus Java fields that MTBodyposeDetector.run fills in (bodies found, point type, multiperson
 * flag). Points are read back through the getBodyposePoint overloads, which return null until a
 * run records at least one body. Changing the limit replaces the native object, so any handle
 * taken earlier from nativeInstance() is stale afterwards.
 */
package com.renvozo.core.mtbodypose;

import android.graphics.PointF;

import java.util.ArrayList;

public class MTBodyposeData {
    static {
        System.loadLibrary("yuv");
        System.loadLibrary("mtcvlite");
        System.loadLibrary("Manis");
        System.loadLibrary("mtimage");
        System.loadLibrary("mtbodypose");
    }

    private MTBodyposeData() {
        if (nativeInstance != 0) {
            return;
        }
        // Field initializers run before the constructor body, whatever their order in the source,
        // so here the limit is 1 and nativeInstance is 0.
        nativeInstance = nativeMTBodyposeDataCreate(mdetectorBodyCountLimit);
    }

    public static MTBodyposeData create() {
        return new MTBodyposeData();
    }

    private int mdetectorBodyCountLimit = 1; //给检测的人数上限
    private long nativeInstance = 0;
    private int mdetectorBodyCountRet = 0; //实际检测到的人数
    private int mdetectorPointType = -1; //-1:检测没有成功,0:14点检测,1:16点检测
    private boolean mdetectorMultipersonScene = false;//多人检测策略,true: 多人, false: 单人


    public static native long nativeMTBodyposeDataCreate(int countLimit);

    public static native void nativeMTBodyposeDataRelease(long instance);

    public long nativeInstance() {
        return nativeInstance;
    }

    public void release() {
        if (0 != nativeInstance) {
            nativeMTBodyposeDataRelease(nativeInstance);
            nativeInstance = 0;
        }
    }

    /*
      获取检测到的人体骨骼点坐标
     */
    public static final int BODYPOSEPOINT_TYPE_14 = 0;
    public static final int BODYPOSEPOINT_TYPE_16 = 1;

    public ArrayList<PointF> getBodyposePoint(int index, int w, int h) {
        // A count below 1, including the 0 that run records when it skips native detection,
        // returns null.
        if (1 > mdetectorBodyCountRet) {
            return null;
        }

        ArrayList<PointF> bodyposePoint = null;
        // Uses the point type stored by the last run. Each x,y pair is scaled by w and h:
        // {0.5,0.25} with w=640 and h=480 gives PointF(320,120). A trailing odd element is dropped
        // by the integer division.
        float[] point = nativeGetBodyposePoint(nativeInstance, mdetectorPointType, index);
        if (point != null && point.length > 0) {
            bodyposePoint = new ArrayList<>();
            for (int i = 0; i < point.length / 2; i++) {
                float pointx, pointy;
                pointx = point[i * 2] * w;
                pointy = point[i * 2 + 1] * h;
                bodyposePoint.add(new PointF(pointx, pointy));
            }
        }
        return bodyposePoint;
    }

    //获取检测到的人体骨骼点坐标，float数组，格式为[x0,y0,x1,y1,.......]
    public float[] getBodyposePoint(int index) {
        // Unlike the other overload, this one returns the array from nativeGetBodyposePointScore
        // unscaled.
        if (1 > mdetectorBodyCountRet)
            return null;
        else
            return nativeGetBodyposePointScore(nativeInstance, mdetectorPointType, index);
    }

    public static native float[] nativeGetBodyposePoint(long instance, int pointtype, int index);

    public static native float[] nativeGetBodyposePointScore(long instance, int pointtype, int index);

    /**
     * run stores its native return value here.
     */
    public void setDetectorBodyCount(int count) { //实际检测到的人数
        mdetectorBodyCountRet = count;
    }

    /**
     * Frees the old native object and creates a new one with the new limit. run reads both the
     * limit and the handle on each call.
     */
    public void setDetectorBodyCountLimit(int count) { //检测人数的上限
        mdetectorBodyCountLimit = count;
        if (nativeInstance != 0) {
            nativeMTBodyposeDataRelease(nativeInstance);
        }
        nativeInstance = nativeMTBodyposeDataCreate(mdetectorBodyCountLimit);
    }

    public void setDetectorPointType(int type) {
        mdetectorPointType = type;
    }

    public void setDetectorMultipersonScene(boolean state) { //多人检测策略,true: 多人, false: 单人
        mdetectorMultipersonScene = state;
    }

    public int getDetectorBodyCountLimit() {
        return mdetectorBodyCountLimit;
    }

    public int getDetectorBodyCountRet() {
        return mdetectorBodyCountRet;
    }

    public int getDetectorPointType() { //-1:检测没有成功,0:14点检测,1:16点检测
        return mdetectorPointType;
    }

    public boolean getDetectorMultipersonScene() { //多人检测策略,true: 多人, false: 单人
        return mdetectorMultipersonScene;
    }
}
