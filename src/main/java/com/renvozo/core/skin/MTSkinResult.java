/*
 * Holds a native key-value result object and gives subclasses typed access to it: each getter or
 * setter passes the handle and a string key to a matching native function. Rectangles come back
 * from native code as x, y, width, height and are turned into RectF edges here. The native object
 * is destroyed by recycle, or otherwise by finalize, with mRecycle recording that recycle ran.
 */
package com.renvozo.core.skin;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

public class MTSkinResult {
    private final long mNativeInstance;
    /**
     * True once recycle has run; finalize and later recycle calls read it to skip destroying the
     * native object again.
     */
    private boolean mRecycle;

    public MTSkinResult() {
        this.mRecycle = false;
        this.mNativeInstance = nativeCreate();
    }

    protected boolean setFloatValueForKey(String key, float value) {
        return nativeSetFloatValueForKey(this.mNativeInstance, key, value);
    }

    protected float getFloatValueForKey(String key) {
        return nativeGetFloatValueForKey(this.mNativeInstance, key);
    }

    protected boolean setIntValueForKey(String key, int value) {
        return nativeSetIntValueForKey(this.mNativeInstance, key, value);
    }

    protected int getIntValueForKey(String key) {
        return nativeGetIntValueForKey(this.mNativeInstance, key);
    }

    protected boolean setBooleanValueForKey(String key, boolean value) {
        return nativeSetBooleanValueForKey(this.mNativeInstance, key, value);
    }

    protected boolean getBooleanValueForKey(String key) {
        return nativeGetBooleanValueForKey(this.mNativeInstance, key);
    }

    /**
     * Passes length through with no check, unlike the float variant below.
     */
    protected int[] getIntArrayValueForKey(String key, int length) {
        return nativeGetIntArrayValueForKey(this.mNativeInstance, key, length);
    }

    /**
     * A length of zero or less returns null without calling native code.
     */
    protected float[] getFloatArrayValueForKey(String key, int length) {
        if (length <= 0) {
            return null;
        }
        return nativeGetFloatArrayValueForKey(this.mNativeInstance, key, length);
    }

    /**
     * Requests one rectangle and requires exactly four floats; any other result gives null. Width
     * and height are added to x and y: [10, 20, 30, 40] becomes left 10, top 20, right 40, bottom
     * 60.
     */
    protected RectF getRectForKey(String keyString) {
        RectF rectF = null;
        float[] rectArray = nativeGetRectArrayValueForKey(this.mNativeInstance, keyString, 1);
        if (!(rectArray == null || rectArray.length != 4)) {
            rectF = new RectF(rectArray[0], rectArray[1], rectArray[0] + rectArray[2], rectArray[1] + rectArray[3]);
        }
        return rectF;
    }

    /**
     * Never returns null: an absent or too-short result gives an empty list. Every four floats
     * make one rectangle in the same x, y, w, h form, and floats past the last full group are
     * ignored, so 9 floats give 2 rectangles.
     */
    protected ArrayList<RectF> getRectArrayForKey(String keyString, int dataCount) {
        float[] mRectArray = nativeGetRectArrayValueForKey(this.mNativeInstance, keyString, dataCount);
        ArrayList<RectF> rectArrayList = new ArrayList();
        rectArrayList.clear();
        if (!(mRectArray == null || mRectArray.length < 4)) {
            for (int i = 0; i < mRectArray.length / 4; i++) {
                rectArrayList.add(new RectF(mRectArray[i * 4], mRectArray[(i * 4) + 1], mRectArray[(i * 4) + 0] + mRectArray[(i * 4) + 2], mRectArray[(i * 4) + 1] + mRectArray[(i * 4) + 3]));
            }
        }
        return rectArrayList;
    }

    protected void finalize() throws Throwable {
        if (!isRecycle()) {
            nativeDestroy(this.mNativeInstance);
        }
        super.finalize();
    }

    protected boolean isRecycle() {
        return this.mRecycle;
    }

    /**
     * Destroys the native object on the first call only. The stored handle is not cleared, so
     * nativeInstance() still returns the old value after recycle.
     */
    protected void recycle() {
        if (!isRecycle()) {
            nativeDestroy(this.mNativeInstance);
        }
        this.mRecycle = true;
    }

    public long nativeInstance() {
        return this.mNativeInstance;
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long result);

    private static native boolean nativeSetBooleanValueForKey(long result, String key, boolean value);

    private static native boolean nativeSetIntValueForKey(long result, String key, int value);

    private static native boolean nativeSetFloatValueForKey(long result, String key, float value);

    private static native int[] nativeGetIntArrayValueForKey(long result, String key, int length);

    private static native boolean nativeGetBooleanValueForKey(long result, String key);

    private static native float[] nativeGetFloatArrayValueForKey(long result, String key, int length);

    private static native float[] nativeGetRectArrayValueForKey(long result, String key, int length);

    private static native int nativeGetIntValueForKey(long result, String key);

    private static native float nativeGetFloatValueForKey(long result, String key);

    static {
        // A failure on mttypes skips the two loads after it in this block; the runtime loads below
        // are each tried on their own.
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
}
