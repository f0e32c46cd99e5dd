/*
 * Java front end for a native filter renderer. The constructor obtains a handle, and each method
 * forwards it to the matching native call. Callers configure filter data, face data, textures,
 * scale type, orientation and the display rectangle, then render into a Bitmap, a NativeBitmap or
 * a GL texture. The three render calls blend using the stored alpha, while the cutout blend call
 * takes an explicit alpha. createEGLContext, terminateEGL and releaseGL expose the native EGL
 * lifecycle, and finalize releases the handle. Only the constructor goes through the retry helper;
 * every other call invokes native code directly.
 */
package com.renvozo.core;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.FloatRange;
import androidx.annotation.Keep;
import androidx.annotation.WorkerThread;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.parse.FilterData;

@Keep
public class MTFilterGLRender extends MTFilterGLNativeBaseClass {
    /**
     * Stays 0 until nCreate returns.
     */
    protected long nativeInstance = 0;
    /**
     * Starts at 1 and is used by renderToBitmap, renderToNativeBitmap and renderToTexture. It is
     * changed only through setRenderAlpha.
     */
    protected float falpha = 1;

    public MTFilterGLRender() {
        // Creating the handle through the helper means an UnsatisfiedLinkError reloads the
        // libraries and retries nCreate once.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    private native long nCreate();

    private native void nFinalizer(long handle);

    private native void nSetFilterScaleType(long handle, int scaleType);

    private native void nSetOrientation(long handle, int orientation);

    private native boolean nSetFilterData(long handle, long filterHandle);

    private native void nSetFabbyTexture(long handle, int texId);

    private native void nSetSkinTexture(long handle, int texId);

    private native void nSetFaceData(long handle, long faceData);

    private native void nIsNeedEyeMouthMask(long handle, boolean value);

    private native void nIsNeedBlurAlongMask(long handle, boolean value);

    private native void nRenderToBitmap(long handle, Bitmap bitmap, float alpha);

    private native void nRenderToNativeBitmap(long handle, long nativeHandle, float alpha);

    private native int nRenderToOutTexture(long handle, int srcTexId, int srvWidth, int srvHeight, int outTexId,
                                           int outWidth, int outHeight, float alpha);

    private native Bitmap nRenderCutoutBlendMaskProcessBitmap(long handle, Bitmap background, Bitmap foreground, float alpha);

    private native void nCreateEGLContext(long handle);

    private native void nTerminateEGL(long handle);

    private native void nReleaseGL(long handle);

    private native void nSetDisPlayView(long handle, float[] viewVertex);

    private native void nRenderCutOutMaskBlurProcessToBitmap(long handle, Bitmap image, int inputSmooth);

    private native void nRenderCutOutTearFilterProcessToBitmap(long handle, Bitmap image, Bitmap mask, int inputSmooth, int[] color);

    private native void nRenderCutOutMaskBinarProcessToBitmap(long handle, Bitmap image);

    private native void nChangeUniformValue(long handle, int index, String name, float value, int dimension);

    private native void nChangeUniformValueArray(long handle, int index, String name, float[] value, int dimension);

    public void terminateEGL() {
        nTerminateEGL(nativeInstance);
    }

    public void isNeedEyeMouthMask(boolean value) {
        nIsNeedEyeMouthMask(nativeInstance, value);
    }

    protected void isNeedBlurAlongMask(boolean value) {
        nIsNeedBlurAlongMask(nativeInstance, value);
    }

    public void setDisPlayView(RectF glRect) {
        // The vertex array uses the order left, top, right, bottom.
        float[] viewVertex = {glRect.left, glRect.top, glRect.right, glRect.bottom};
        nSetDisPlayView(nativeInstance, viewVertex);
    }

    public void renderCutOutMaskBlurProcessToBitmap(Bitmap image, final int smooth) {
        nRenderCutOutMaskBlurProcessToBitmap(nativeInstance, image, smooth);

    }

    public void renderCutOutMaskBinarProcessToBitmap(Bitmap image) {
        nRenderCutOutMaskBinarProcessToBitmap(nativeInstance, image);
    }

    public void renderCutOutTearFilterProcessToBitmap(Bitmap image, Bitmap mask, int smooth,
                                                      @FloatRange(from = 0.0, to = 255.0) float[] color) {
        // Only the first three entries are used, so color needs at least three elements. Each
        // value is truncated toward zero, for example 12.9 becomes 12.
        int[] color_array = {(int) color[0], (int) color[1], (int) color[2]};
        nRenderCutOutTearFilterProcessToBitmap(nativeInstance, image, mask, smooth, color_array);
    }

    public void createEGLContext() {
        nCreateEGLContext(nativeInstance);
    }


    public void releaseGL() {
        nReleaseGL(nativeInstance);
    }

    public void setFilterScaleType(MTFilterType.MTFilterScaleType scaleType) {
        // native scale codes: 0 free, 1 4:3, 2 16:9, 3 1:1
        int filterScaleType = 0;
        // Switching on a null scaleType throws NullPointerException. Any type not listed falls
        // through with code 0.
        switch (scaleType) {
            case Filter_Scale_1_1:
                filterScaleType = 3;
                break;
            case Filter_Scale_4_3:
                filterScaleType = 1;
                break;
            case Filter_Scale_16_9:
                filterScaleType = 2;
                break;
            default:
                break;
        }
        nSetFilterScaleType(nativeInstance, filterScaleType);
    }

    public void setOrientation(int orientation) {
        nSetOrientation(nativeInstance, orientation);
    }

    protected boolean setFilterData(FilterData filterData) {
        // A null filter is passed as handle 0.
        return nSetFilterData(nativeInstance, filterData == null ? 0 : filterData.nativeInstance);
    }

    protected void changeUniformValue(int type, String name, float value, int dimension) {
        nChangeUniformValue(nativeInstance, type, name, value, dimension);
    }

    protected void changeUniformValueArray(int type, String name, float[] values, int dimension) {
        nChangeUniformValueArray(nativeInstance, type, name, values, dimension);
    }

    @WorkerThread
    public void setSkinTexture(int skinTexture) {
        nSetSkinTexture(nativeInstance, skinTexture);
    }

    @WorkerThread
    public void setBodyTexture(int bodyTexture) {
        nSetFabbyTexture(nativeInstance, bodyTexture);
    }

    public void setFaceData(MTFilterGLFaceData faceData) {
        // A null face object is passed as handle 0.
        nSetFaceData(nativeInstance, faceData == null ? 0 : faceData.nativeInstance());
    }

    public void renderToBitmap(final Bitmap bitmap) {
        nRenderToBitmap(nativeInstance, bitmap, falpha);
    }

    public void renderToNativeBitmap(final NativeBitmap nativeBitmap) {
        // nativeBitmap must be non-null because its handle is read here.
        nRenderToNativeBitmap(nativeInstance, nativeBitmap.nativeInstance(), falpha);
    }

    @WorkerThread
    public int renderToTexture(int inTexId, int width, int height, int outTexId, int outWidth, int outHeight) {
        // Returns the native call's int result unchanged.
        return nRenderToOutTexture(nativeInstance, inTexId, width, height, outTexId, outWidth, outHeight, falpha);

    }


    public Bitmap renderCutoutBlendMaskProcessBitmap(Bitmap background, Bitmap foreground, float alpha) {
        // Either bitmap being null logs a message and returns null without calling native code.
        if (background == null || foreground == null) {
            NDebug.i(NDebug.TAG, "MTFilterGLRender bitmap is null.");
            return null;
        }
        return nRenderCutoutBlendMaskProcessBitmap(nativeInstance, background, foreground, alpha);
    }

    /**
     * Frees the native handle even if super.finalize then fails. Such a failure is rethrown
     * wrapped in a RuntimeException.
     */
    @Override
    protected void finalize() {
        try {
            nFinalizer(nativeInstance);
        } finally {
            try {
                super.finalize();
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        }
    }

    private void setRenderAlpha(float value) {
        falpha = value;
    }
}
