/*
 * Wraps a native makeup renderer, held as a pointer in mNativeRender, and drives it as a
 * GLSurfaceView renderer. Calls that touch rendering state are wrapped in Runnables and queued in
 * mRunOnDraw. The queue is drained in submission order on the GL thread by onSurfaceCreated and
 * onDrawFrame, or on the caller's thread by update. The remaining methods call the native side
 * directly on whatever thread invokes them. Image results come back through RenderComplete as a
 * NativeBitmap plus elapsed milliseconds, while native load and effect failures are reported to
 * the OnGLRunListener as ERROR_CODE_SUCAI.
 */
package com.renvozo.makeup.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.SparseArray;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.Debug.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MakeupRender extends NativeBaseClass implements GLSurfaceView.Renderer {

    private static final String TAG = "MakeupRender";
    /**
     * Optional listener. Every use checks it for null first, so without one, native failures are
     * only logged or passed on as a null bitmap.
     */
    private OnGLRunListener mGLRunListener = null;
    /**
     * Native对象指针
     */
    protected long mNativeRender;
    /**
     * 任务队列
     */
    private final Queue<Runnable> mRunOnDraw;

    public MakeupRender() {
        NativeBaseClass.tryRunSyncNativeMethod(new Runnable() {
            @Override
            public void run() {
                // The pointer is written from inside the Runnable handed to
                // tryRunSyncNativeMethod, so it keeps its default 0 unless that Runnable runs. The
                // log below prints whichever value results.
                mNativeRender = nativeCreate();
            }
        });

        // This queue is also the lock. Each add and each drain synchronizes on it, and drains hold
        // the lock while tasks run, so runOnDraw from another thread waits until a drain finishes.
        // A task queued from inside a running task is picked up by the same drain because Java
        // monitors are reentrant.
        mRunOnDraw = new LinkedList<Runnable>();
        Log.d(TAG, "MakeupRender create address=" + mNativeRender);
    }

    /**
     * Receives either a bitmap the caller now owns or null on failure, together with the
     * milliseconds measured around the native call. It runs on whichever thread drained the queue.
     */
    public interface RenderComplete {
        public void complete(NativeBitmap bitmap, long costTime);
    }

    public void setOnGLRunListener(OnGLRunListener listener) {
        this.mGLRunListener = listener;
    }

    /**
     * Runs on the caller's thread rather than through the queue.
     */
    protected boolean IsCurrentPartMakeUp(int[] faceInfo, int mFaceCount) {
        return nativeIsCurrentPartMakeUp(mNativeRender, faceInfo, mFaceCount);
    }

    /**
     * Runs synchronously. A fresh empty NativeBitmap is the native output target. If the native
     * call fails, that bitmap is recycled and null is returned, so a non-null result always holds
     * the processed image. Null arguments return null without reaching native code.
     */
    protected NativeBitmap autoSkinBeautyProcessor(NativeBitmap srcBitmap, MakeupSetting setting) {
        if (srcBitmap == null || setting == null)
            return null;
        NativeBitmap bitmap = NativeBitmap.createBitmap();
        final boolean res = nativeAutoSkinBeautyProcessor(mNativeRender, bitmap.nativeInstance(), srcBitmap.nativeInstance(), setting.nativeInstance());
        if (!res) {
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    protected void changeFocusOperation(final boolean isAddFocus) {
        // Queued, so the focus change takes effect only at the next drain.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeChangeFocusOperation(mNativeRender, isAddFocus);
            }
        });
    }

    /**
     * Direct call on the caller's thread, unlike the queued setters.
     */
    protected void createEGLContext(int width, int height) {
        nativeCreateEGLContext(mNativeRender, width, height);
    }

    @Override
    protected void finalize() {
        // Hands the native pointer to the static finalizer. The finally block still runs
        // super.finalize, and any Throwable it raises is rethrown unchanged instead of being
        // wrapped.
        try {
            Log.e(TAG, "java finalize render obj address=" + mNativeRender);
            MakeupRender.finalizer(mNativeRender);
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                throw MakeupRender.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    // Rethrows a checked throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException arises and the original
        // object propagates. The RuntimeException return type only lets callers write throw, since
        // this method never returns normally.
        throw (T) thrown;
    }

    protected float[] getFaceDecoratePoint(int index, boolean isMirror) {
        return nativeGetFaceDecoratePoint(mNativeRender, index, isMirror);
    }

    public HashMap<String, PointF> getFaceEyePlist4(int faceMaxIndex, int width, int height) {
        // The native side returns coordinates normalized to the image as x,y pairs. A null array,
        // or one shorter than eight floats, yields null instead of a map.
        float[] landmarks = nativeGetLensesPoint4(mNativeRender, faceMaxIndex);
        if (landmarks == null || landmarks.length < 8)
            return null;
        float offsets_x = width;
        float offsets_y = height;
        HashMap<String, PointF> hashmap = new HashMap<String, PointF>();
        // Entry i of adjustEyePupil names the point built from landmarks[2i] and landmarks[2i+1],
        // scaled to pixels. For example, (0.25, 0.5) with width 800 and height 600 becomes (200,
        // 300).
        for (int i = 0; i < MakeupFacePoint.adjustEyePupil.length; i++) {
            PointF point = new PointF(landmarks[2 * i] * offsets_x, landmarks[2 * i + 1] * offsets_y);
            hashmap.put(MakeupFacePoint.adjustEyePupil[i], point);
        }
        return hashmap;
    }

    protected void getFundationBitmap(RenderComplete completeAction) {
        final RenderComplete action = completeAction;
        // On success the filled bitmap goes to the callback. On failure it is recycled first and
        // null is passed instead.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                NativeBitmap bitmap = NativeBitmap.createBitmap();
                final boolean res = nativeGetFundationBitmap(mNativeRender, bitmap.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (action != null) {
                    if (res) {
                        action.complete(bitmap, endTime - startTime);
                    } else {
                        bitmap.recycle();
                        action.complete(null, endTime - startTime);
                    }
                }
            }
        });
    }

    public int getResultBeautyAlpha(float beautyLevelProgress, MakingUpeffect mMakingUpeffect) {
        // A null effect yields alpha 0.
        if (mMakingUpeffect == null)
            return 0;

        float minBeauti = mMakingUpeffect.getMinBeautiAlpha();
        float maxBeauti = mMakingUpeffect.getMaxBeautiAlpha();
        // Progress is scaled by 0.01, so 0 maps to the minimum alpha and 100 to the maximum.
        // Adding 0.5 before truncating rounds non-negative results to the nearest integer. With
        // min 20, max 80 and progress 33: 20 + 60 * 0.33 = 39.8, plus 0.5 gives 40.3, which
        // truncates to 40.
        return (int) (minBeauti + (maxBeauti - minBeauti) * beautyLevelProgress * 0.01f + 0.5f);
    }

    /**
     * 获取结果图
     */
    protected void getResultBitmap(RenderComplete onResult) {
        final RenderComplete action = onResult;
        // Same success and failure handling as getFundationBitmap, but reading the native result
        // image.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                NativeBitmap bitmap = NativeBitmap.createBitmap();
                final boolean res = nativeGetReslustBitmap(mNativeRender, bitmap.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (action != null) {
                    if (res) {
                        action.complete(bitmap, endTime - startTime);
                    } else {
                        bitmap.recycle();
                        action.complete(null, endTime - startTime);
                    }
                }
            }
        });
    }

    public int getSuggestBeautyLevel() {
        // Direct call, not queued.
        return nativeGetSuggestBeautyLevel(mNativeRender);
    }

    protected boolean initFaceData(NativeBitmap srcBitmap, MakeupFaceData resultFaceData) {
        // Null arguments return false without calling native code.
        if (srcBitmap == null || resultFaceData == null)
            return false;

        return nativeInitFaceData(mNativeRender, srcBitmap.nativeInstance(), resultFaceData.nativeInstance());
    }

    protected void loadImage(final NativeBitmap oriBitmap, final NativeBitmap beautyBitmap, final MakeupSetting resultSetting, final RenderComplete onResult) {

        // The callback always receives a null bitmap and only the timing, so it signals completion
        // rather than success. A failed load is reported only through the listener.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                final boolean res = nativeLoadImage(mNativeRender, oriBitmap.nativeInstance(), beautyBitmap.nativeInstance(), resultSetting.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (onResult != null) {
                    onResult.complete(null, endTime - startTime);
                }

                if (mGLRunListener != null && !res) {
                    mGLRunListener.onError(OnGLRunListener.ERROR_CODE_SUCAI);
                    Debug.error("lier", "MakeupRender loadImage ERROR");
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.poll().run();
            }
        }
    }

    protected void onPartFeatureChanged(final int featureType, final boolean isAdd, final int faceIndex) {
        // Queued, and applied to a single feature type for the given face.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeOnPartFeatureChanged(mNativeRender, featureType, isAdd, faceIndex);
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        Log.d(TAG, "MakeupRender onSurfaceCreated");
        // Native surface setup runs first, then the listener is told, then the queue is drained.
        // Tasks queued before the surface existed therefore run only after nativeOnSurfaceCreated.
        nativeOnSurfaceCreated(mNativeRender);
        if (mGLRunListener != null)
            mGLRunListener.onSurfaceCreated();
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.poll().run();
            }
        }
    }

    protected void renderEraserMaskMix(final Bitmap mask, RenderComplete onResult) {
        final RenderComplete action = onResult;
        // The native call returns nothing, so success is judged by the output bitmap having
        // positive width and height. An empty bitmap is recycled and null is delivered.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                NativeBitmap bitmap = NativeBitmap.createBitmap();
                nativeRenderEraserMaskMix(mNativeRender, mask, bitmap.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (action != null) {
                    if ((bitmap.getWidth() > 0) && (bitmap.getHeight() > 0))
                        action.complete(bitmap, endTime - startTime);
                    else {
                        bitmap.recycle();
                        action.complete(null, endTime - startTime);
                    }
                }
            }
        });
    }

    public void renderWaterMark(final boolean needWaterMark, RenderComplete completeAction) {
        final RenderComplete action = completeAction;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The bitmap is created before startTime here, so the reported time covers only
                // the native call.
                NativeBitmap bitmap = NativeBitmap.createBitmap();
                long startTime = System.currentTimeMillis();
                final boolean res = nativeRenderWaterMark(mNativeRender, needWaterMark, bitmap.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (action != null) {
                    if (res) {
                        action.complete(bitmap, endTime - startTime);
                    } else {
                        bitmap.recycle();
                        action.complete(null, endTime - startTime);
                    }
                }
            }
        });
    }

    protected void runOnDraw(Runnable runnable) {
        // Only enqueues. Nothing here triggers a drain, so the task waits for the next
        // onSurfaceCreated, onDrawFrame or update.
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    protected boolean setFaceData(MakeupFaceData faceData, int faceCount) {
        // A null faceData returns false without calling native code.
        if (faceData == null)
            return false;
        return nativeSetFaceData(mNativeRender, faceData.nativeInstance(), faceCount);
    }

    protected void setFaceDecorateDegree(final float degree, final int index) {
        // Degree and index are captured as values when queued.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetFaceDecorateDegree(mNativeRender, degree, index);
            }
        });
    }

    protected void setFaceDecoratePoint(final float[] point, final int index) {
        // The array reference is captured, not copied, so writes to it before the drain are seen
        // by the task.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetFaceDecoratePoint(mNativeRender, point, index);
            }
        });
    }

    public boolean setFaceEyePlist4(HashMap<String, PointF> eyePlist, int faceMaxIndex, int width, int height) {
        // This is the inverse of getFaceEyePlist4, and it runs directly on the caller's thread.
        // Pixels are divided by width and height, so (200, 300) on an 800x600 image becomes (0.25,
        // 0.5).
        if (eyePlist == null)
            return false;
        float[] point_array = new float[MakeupFacePoint.adjustEyePupil.length * 2];
        for (int i = 0; i < MakeupFacePoint.adjustEyePupil.length; i++) {
            PointF point = eyePlist.get(MakeupFacePoint.adjustEyePupil[i]);
            // A missing key is only logged. Its slots keep Java's default of 0, so that point is
            // sent as (0, 0).
            if (point != null) {
                point_array[2 * i] = point.x / width;
                point_array[2 * i + 1] = point.y / height;
                Debug.debug("lier", "Point" + i + "[" + point.x + "," + +point.y + "]");
            } else {
                Debug.error("lier", "ERROR: failed to get landmark '" + MakeupFacePoint.adjustEyePupil[i] + "' from hashmap");
            }
        }
        return nativeSetLensesPoint4(mNativeRender, point_array, faceMaxIndex);
    }

    protected void setFocusValue(final float[] focusValues) {
        // Queued. As with setFaceDecoratePoint, the array itself is captured, not a copy.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetFocusValue(mNativeRender, focusValues);
            }
        });
    }

    protected void setHairBodySkinMask(final NativeBitmap hairBodySkinMask) {
        // The mask's nativeInstance is read only when the task runs.
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                nativeSetHairBodySkinMask(mNativeRender, hairBodySkinMask.nativeInstance());
            }
        });
    }

    protected void setHairMask(final Bitmap mask) {
        // Queued, so the platform Bitmap must still hold its pixels when the drain reaches it.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetHairMask(mNativeRender, mask);
            }
        });
    }

    protected void setHairMaskFile(final String maskPath) {
        // The file path is handed to native code at drain time.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetHairMaskWithFile(mNativeRender, maskPath);
            }
        });
    }

    public void setLanguage(int language) {
        // Direct call on the caller's thread.
        nativeSetLanguage(mNativeRender, language);
    }

    protected void setLocalWater(final String imagePath, final RectF rect) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The rectangle is flattened as left, top, right, bottom at drain time, so the
                // values in rect at that moment are used.
                float[] r = {rect.left, rect.top, rect.right, rect.bottom};
                nativeSetLocalWater(mNativeRender, r, imagePath);
            }
        });
    }

    protected boolean setLutNumber(final int lutNumber) {
        // Direct call that returns the native result immediately.
        return nativeSetLutNumber(mNativeRender, lutNumber);
    }

    protected void setMuEffect(final MakingUpeffect makingUpeffect, final int index) {
        // A null effect is dropped before anything is queued. The effect's nativeInstance is read
        // later, when the task runs.
        if (makingUpeffect == null) {
            return;
        }

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                final boolean res = nativeSetMuEffect(mNativeRender, makingUpeffect.nativeInstance, index);
                if (mGLRunListener != null && !res) {
                    mGLRunListener.onError(OnGLRunListener.ERROR_CODE_SUCAI);
                    Debug.error("lier", "MakeupRender setMuEffect ERROR");
                }
            }
        });
    }

    protected void setMuEffectAlpha(final float alpha, final int part) {
        // Queued alpha change for one part.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                nativeSetMuEffectAlpha(mNativeRender, alpha, part);
            }
        });
    }

    protected boolean setNeedSharpMask(final boolean needSharpMask) {
        // Direct call that returns the native result immediately.
        return nativeSetNeedSharpMask(mNativeRender, needSharpMask);
    }

    protected void terminateEGL() {
        // Direct call, the counterpart of createEGLContext.
        nativeTerminateEGL(mNativeRender);
    }

    protected void update() {
        // Drains the queue on the calling thread, with the same ordering and locking as
        // onDrawFrame, so queued work can run outside the GLSurfaceView callbacks.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.poll().run();
            }
        }
    }

    /**
     * 更新美妆效果
     */
    protected void updateMuEffect(RenderComplete onResult) {
        // A failed update recycles the bitmap, passes null, and then raises ERROR_CODE_SUCAI. All
        // three steps happen only when a callback was supplied.
        final RenderComplete action = onResult;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                NativeBitmap bitmap = NativeBitmap.createBitmap();
                long startTime = System.currentTimeMillis();
                final boolean res = nativeUpdateMuEffect(mNativeRender, bitmap.nativeInstance());
                long endTime = System.currentTimeMillis();
                if (action != null) {
                    if (res) {
                        action.complete(bitmap, endTime - startTime);
                    } else {
                        bitmap.recycle();
                        action.complete(null, endTime - startTime);

                        if (mGLRunListener != null) {
                            mGLRunListener.onError(OnGLRunListener.ERROR_CODE_SUCAI);
                        }
                    }
                }
            }
        });
    }

    protected void onPartFeatureChanged(final SparseArray<Boolean> featureArray, final int faceIndex) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only keys 1 through 5 are visited. Absent keys are skipped and keys outside that
                // range are ignored, with each present entry forwarded separately in key order.
                for (int i = 1; i < 6; i++) {
                    Boolean isAdd = featureArray.get(i);
                    if (isAdd != null) {
                        nativeOnPartFeatureChanged(mNativeRender, i, isAdd, faceIndex);
                    }
                }
            }
        });
    }

    /**
     * Every native method below except nativeCreate takes the renderer pointer as its first
     * argument. NativeBitmap, MakeupSetting and MakeupFaceData are passed as their nativeInstance
     * handles.
     */
    private static native long nativeCreate();

    private static native void nativeRelease(long paramLong);

    private static native boolean nativeIsCurrentPartMakeUp(long paramLong, int[] paramArrayOfInt, int paramInt);

    private static native boolean nativeAutoSkinBeautyProcessor(long paramLong1, long paramLong2, long paramLong3, long paramLong4);

    private static native void nativeChangeFocusOperation(long paramLong, boolean paramBoolean);

    private static native float[] nativeGetFaceDecoratePoint(long paramLong, int paramInt, boolean paramBoolean);

    private static native boolean nativeGetFundationBitmap(long paramLong1, long paramLong2);

    private static native boolean nativeGetReslustBitmap(long paramLong1, long paramLong2);

    private static native int nativeGetSuggestBeautyLevel(long paramLong);

    private static native boolean nativeInitFaceData(long paramLong1, long paramLong2, long paramLong3);

    private static native void nativeSetFaceDecorateDegree(long paramLong, float paramFloat, int paramInt);

    private static native boolean nativeLoadImage(long paramLong1, long paramLong2, long paramLong3, long paramLong4);

    private static native void nativeOnPartFeatureChanged(long paramLong, int paramInt1, boolean paramBoolean, int paramInt2);

    private static native void nativeOnSurfaceCreated(long paramLong);

    private static native void nativeRenderEraserMaskMix(long paramLong1, Bitmap paramBitmap, long paramLong2);

    private static native boolean nativeRenderWaterMark(long paramLong, boolean paramBoolean, long paramLong2);

    private static native boolean nativeSetFaceData(long paramLong1, long paramLong2, int paramInt);

    private static native void nativeSetFaceDecoratePoint(long paramLong, float[] paramArrayOfFloat, int paramInt);

    private static native void nativeSetFocusValue(long paramLong, float[] paramArrayOfFloat);

    private static native void nativeSetLanguage(long paramLong, int paramInt);

    private static native void nativeSetLocalWater(long paramLong, float[] paramArrayOfFloat, String paramString);

    private static native boolean nativeSetLutNumber(long paramLong, int paramInt);

    private static native void nativeSetHairMask(long paramLong, Bitmap paramBitmap);

    private static native void nativeSetHairBodySkinMask(long paramLong1, long paramLong2);

    private static native void nativeSetHairMaskWithFile(long paramLong, String paramString);

    private static native void nativeSetMuEffectAlpha(long paramLong, float paramFloat, int paramInt);

    private static native boolean nativeSetNeedSharpMask(long paramLong, boolean paramBoolean);

    private static native boolean nativeSetMuEffect(long paramLong1, long paramLong2, int paramInt);

    private static native void nativeCreateEGLContext(long paramLong, int paramInt1, int paramInt2);

    private static native void nativeTerminateEGL(long paramLong);

    private static native boolean nativeUpdateMuEffect(long paramLong1, long paramLong2);

    private static native float[] nativeGetLensesPoint4(long paramLong, int faceMaxIndex);

    private static native boolean nativeSetLensesPoint4(long paramLong, float[] landmarks, int faceMaxIndex);

    public interface OnGLRunListener {
        /**
         * ERROR_CODE_SUCAI is the only code this class raises. ERROR_CODE_UNKNOWN is not used
         * anywhere in this class.
         */
        public static final int ERROR_CODE_UNKNOWN = 0;
        public static final int ERROR_CODE_SUCAI = 1;

        public void onError(int errorCode);

        public void onSurfaceCreated();
    }

    /**
     * Called only from finalize, with the pointer this object holds.
     */
    private static native void finalizer(long paramLong);
}
