/*
 * Wraps a native segmentation engine that reads a GL texture together with a Y-plane byte array.
 * Creation, shader preparation and GL3 probing route native calls through a retry pattern: a call
 * that throws UnsatisfiedLinkError triggers a library load and another attempt. The instance
 * handle in mNativeInstance is freed by release or finalize, each zeroing it afterward. GL3
 * support is probed once per process and cached in static state.
 */
package com.renvozo.core.realtimesegment;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import loader.NativeLibraryLoader;

public class MTRealtimeSegmentGPU {
    public long mNativeInstance = 0;

    /**
     * Forwards the handle and every argument unchanged. width and height describe the texture,
     * while yWidth and yHeight describe YPixel, so the two sizes are passed separately.
     */
    public void RunWithGlTextureAndY(int textureId, int width, int height, int yWidth, int yHeight, byte[] YPixel,
                                     int mask_mirror, boolean paint_anti_alias,
                                     int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
                                     float sa, float inv_alpha) {
        nativeRunWithGlTextureAndY(mNativeInstance, textureId, width, height,
                yWidth, yHeight, YPixel,
                mask_mirror, paint_anti_alias,
                split_y, direction, reverse, inverse, cancel_mask,
                sa, inv_alpha);
    }

    private static native void nativeRunWithGlTextureAndY(long nativePtr, int textureId, int width, int height,
                                                          int yWidth, int yHeight, byte[] yPixel,
                                                          int mask_mirror, boolean paint_anti_alias,
                                                          int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
                                                          float sa, float inv_alpha
    );

    private static native long nativeCreate
            (String modelPath, String shaderPath, AssetManager mgr);

    private static native boolean nativePrepareShader
            (String modelPath, String shaderPath, AssetManager mgr);

    private static native void nativeFinalizer(long nativePtr);

    private static native void nativeRelease(long nativePtr);

    /**
     * Used only by checkGL3Support, which calls this first and asks nativeCheckGL3Support only
     * when it returns true.
     */
    private static native boolean nativeGl3stubInit();

    private static native boolean nativeCheckGL3Support();

    /**
     * Loads mtnn only in the Context branch. The null branch uses System.loadLibrary for the
     * remaining five libraries in the same order.
     */
    private static void loadSegmentLibrary(Context c) {
        if (null != c) {
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtnn");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "yuv");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtcvlite");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtimage");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "Manis");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtphotosegment");
        } else {
            System.loadLibrary("yuv");
            System.loadLibrary("mtcvlite");
            System.loadLibrary("mtimage");
            System.loadLibrary("Manis");
            System.loadLibrary("mtphotosegment");
        }
    }

    public static NativeLibraryLoader.LastSceneSetting logger = new NativeLibraryLoader.LastSceneSetting() {

        @Override
        public void log(String content) {
            Log.d("relinker", content);
        }
    };

    static {
        // Declared after logger, so logger is already assigned when this runs, though the null
        // branch does not read it.
        loadSegmentLibrary(null);
    }

    /**
     * Static, so shaders can be prepared before any instance exists. On a link failure it loads
     * through the Context and retries once.
     */
    public static boolean PrepareShader(String modelPath, String shaderPath, AssetManager mgr, Context c) {
        try {
            return nativePrepareShader(modelPath, shaderPath, mgr);
        } catch (UnsatisfiedLinkError error) {
            loadSegmentLibrary(c);
            return nativePrepareShader(modelPath, shaderPath, mgr);
        }
    }

    /**
     * Creation can be attempted up to three times. The first call runs; on a link error the inner
     * catch loads with the Context and retries. If that retry also throws UnsatisfiedLinkError,
     * trySyncRunNativeMethod loads with a null Context and runs the whole Runnable again. The
     * parameters are final because the anonymous Runnable captures them.
     */
    public MTRealtimeSegmentGPU(final String modelPath, final String shaderPath, final AssetManager mgr, final Context c) {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    mNativeInstance = nativeCreate(modelPath, shaderPath, mgr);
                } catch (UnsatisfiedLinkError error) {
                    loadSegmentLibrary(c);
                    mNativeInstance = nativeCreate(modelPath, shaderPath, mgr);
                }
            }
        });
    }

    /**
     * Runs the Runnable on the calling thread. On UnsatisfiedLinkError it loads the libraries
     * without a Context and runs it a second time; a second failure or any other throwable
     * propagates.
     */
    public static void trySyncRunNativeMethod(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError error) {
            loadSegmentLibrary(null);
            runnable.run();
        }
    }

    /**
     * Process-wide cache of the GL3 probe, holding one of the three k constants; a static int
     * starts at 0, which is kUnchecked.
     */
    private static int check_status_;

    private static final int kUnchecked = 0;
    private static final int kSupport = 1;
    private static final int kNotSupport = 2;

    /**
     * Only a call that finds kUnchecked runs the native probes; later calls return the cached
     * answer. Example: if nativeGl3stubInit returns false, status becomes kNotSupport and
     * nativeCheckGL3Support is never called. Every later call then returns false without native
     * work.
     */
    public static boolean checkGL3Support() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                if (check_status_ == kUnchecked) {
                    boolean supported = nativeGl3stubInit();
                    if (supported) {
                        supported = nativeCheckGL3Support();
                    }
                    check_status_ = supported ? kSupport : kNotSupport;
                }
            }
        });
        return check_status_ == kSupport;
    }

    @Override
    protected void finalize() throws Throwable {
        if (0 != mNativeInstance) {
            nativeFinalizer(mNativeInstance);
            mNativeInstance = 0;
        }
        super.finalize();
    }

    /**
     * Frees through nativeRelease, whereas finalize uses nativeFinalizer; either path zeros the
     * handle so the other skips it.
     */
    public void release() {
        if (0 != mNativeInstance) {
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;
        }
    }

}
