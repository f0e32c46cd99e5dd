/*
 * Wraps a native hair classifier detector held by a long handle. Loading the class pulls in the
 * same four native libraries as the data class, through NativeLibraryLoader when an application
 * context exists. After loadModel, each detector call passes image data, a mask, a region of
 * interest, a mode and a cacheEntity handle to native code, as byte arrays or ByteBuffers, and
 * returns nothing to Java.
 */
package com.renvozo.hairclassifier.library;

import android.graphics.PointF;

import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import loader.NativeLibraryLoader;

public class MTHairClassifierDetector {

    private static final String TAG = "MTHairClassifierDetector";
    private static NativeLibraryLoader.Logger logger = new NativeLibraryLoader.Logger() {
        @Override
        public void log(String s) {
            NDebug.d("relinker", s);
        }
    };


    /**
     * Only the constructor assigns this; 0 means there is no native instance.
     */
    private long mInstance = 0;

    static {
        // Static initialisation runs before any constructor, so nativeCreate finds its libraries
        // already loaded.
        loadSegmentLibrary();
    }

    private static void loadSegmentLibrary() {
        if (MteApplication.getInstance().getContext() != null) {
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "mtcvlite");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "Manis");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "MTDLComponent");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "HairClassifier");
        } else {
            System.loadLibrary("mtcvlite");
            System.loadLibrary("Manis");
            System.loadLibrary("MTDLComponent");
            System.loadLibrary("HairClassifier");
        }
    }

    public MTHairClassifierDetector() {
        mInstance = nativeCreate();
    }

    /**
     * 加载指定路径的模型
     */
    public boolean loadModel(String dict, String model) {
        // The handle is passed as is, without the zero check that the detector methods make.
        return nativeLoadModel(mInstance, dict, model);
    }

    /**
     * byte[] 形式数据输入
     */
    public void detector(byte[] srcData, int srcWidth, int srcHeight, byte[] maskData, int maskWidht,
                         int maskHeight, ArrayList<PointF> roi, int hair_mode, long cacheEntity) {
        // When either handle is 0, the call returns without running and reports nothing.
        if (mInstance != 0 && cacheEntity != 0) {
            nativeRun(mInstance, srcData, srcWidth, srcHeight, maskData, maskWidht, maskHeight,
                    roi, hair_mode, cacheEntity);
        }
    }

    /**
     * ByteBuffer 形式数据输入
     */
    public void detector(ByteBuffer srcData, int srcWidth, int srcHeight, ByteBuffer maskData, int maskWidht,
                         int maskHeight, ArrayList<PointF> roi, int hair_mode, long cacheEntity) {
        // This uses the same guard as the byte-array overload; only the buffer form of the input
        // differs.
        if (mInstance != 0 && cacheEntity != 0) {
            nativeRunFormBuffer(mInstance, srcData, srcWidth, srcHeight, maskData, maskWidht, maskHeight,
                    roi, hair_mode, cacheEntity);
        }

    }

    public void release() {
        if (mInstance != 0) {
            nativeRelease(mInstance);
        }
    }

    private native long nativeCreate();

    private native boolean nativeLoadModel(long nativeInstance, String dict, String model);

    private native void nativeRun(long nativeInstance, byte[] srcData, int srcWidth, int srcHeight,
                                  byte[] maskData, int maskWidht, int maskHeight, ArrayList<PointF> roi, int hair_mode,
                                  long cacheEntity);

    /**
     * This is the buffer variant of nativeRun, with the same argument order.
     */
    private native void nativeRunFormBuffer(long nativeInstance, ByteBuffer srcData, int srcWidth, int srcHeight,
                                            ByteBuffer maskData, int maskWidht, int maskHeight, ArrayList<PointF> roi, int hair_mode,
                                            long cacheEntity);

    private native void nativeRelease(long nativeInstance);

    private native String nativeGetVersion();
}
