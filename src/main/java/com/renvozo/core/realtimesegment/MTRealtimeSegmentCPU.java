/*
 * Wraps a native segmentation engine that runs on the CPU. The constructor obtains a native handle
 * from nativeCreate. Each Run method forwards one frame, plus mask and drawing parameters, to the
 * single native entry nativeRunWithRgbaYuv, and release or finalize frees the handle. The handle
 * in mNativeInstance is the shared state; it is zero before creation and after freeing. Libraries
 * load once at class load, and again through a Context-based loader if a native call fails to
 * link.
 */
package com.renvozo.core.realtimesegment;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.nio.ByteBuffer;

import loader.NativeLibraryLoader;

public class MTRealtimeSegmentCPU {
    /**
     * Native handle returned by nativeCreate; zero means no engine. Both release and finalize
     * reset it to zero after freeing, so a second release or a later finalize skips the native
     * free.
     */
    public long mNativeInstance =0;

    /**
     * If the native methods are not yet linked, nativeCreate throws UnsatisfiedLinkError. The
     * constructor then loads the libraries through the Context and retries once, and a second
     * failure propagates to the caller.
     */
    public MTRealtimeSegmentCPU(String modelPath,  AssetManager mgr, Context c) {
        try {
            mNativeInstance = nativeCreate(modelPath, mgr);
        } catch (UnsatisfiedLinkError error) {
            loadSegmentLibrary(c);
            mNativeInstance = nativeCreate(modelPath, mgr);
        }
    }



    /**
     * With a Context the libraries go through NativeLibraryLoader and the list starts with mtnn.
     * With null, System.loadLibrary is used and mtnn is not loaded. Both branches keep the same
     * relative order for the other five.
     */
    private static void loadSegmentLibrary(Context c) {
        if(null != c){
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtnn");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "yuv");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtcvlite");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtimage");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "Manis");
            NativeLibraryLoader.getInstance(logger).loadLibrary(c, "mtphotosegment");
        }else{
            System.loadLibrary("yuv");
            System.loadLibrary("mtcvlite");
            System.loadLibrary("mtimage");
            System.loadLibrary("Manis");
            System.loadLibrary("mtphotosegment");
        }
    }
    private static native long nativeCreate
            (String modelPath, AssetManager mgr);
    private static native void nativeRunWithRgbaYuv(
            long nativePtr, byte[] rgba,  ByteBuffer rgbaBuffer, int is_rgba,
            byte[] pMaskData, int maskSize, int maskStride,
            int pic_width, int pic_height, int mask_mirror, boolean paint_anti_alias,
            int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
            float sa, float inv_alpha
    );


    static {
        // Runs at class load, before logger below is assigned; this works only because the null
        // branch never reads logger.
        loadSegmentLibrary(null);
    }

    /**
     * Log sink handed to NativeLibraryLoader.getInstance; messages go to Logcat at debug level
     * under the tag relinker.
     */
    public static NativeLibraryLoader.LastSceneSetting logger = new NativeLibraryLoader.LastSceneSetting() {

        @Override
        public void log(String content) {
            Log.d("relinker", content);
        }
    };

    /**
     * Passes the byte array as the RGBA input and null for the buffer, so the native side reads
     * pixels from rgba; is_rgba is forwarded unchanged.
     */
    public void RunWithRGBA(byte[] rgba, int is_rgba, int pic_width, int pic_height,
                            byte[] pMaskData, int maskSize, int maskStride,
                            int mask_mirror, boolean paint_anti_alias,
                            int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
                            float sa, float inv_alpha){
        nativeRunWithRgbaYuv(mNativeInstance, rgba, null, is_rgba, pMaskData,
                maskSize, maskStride,
                pic_width, pic_height,  mask_mirror,
                paint_anti_alias, split_y, direction, reverse , inverse,
                cancel_mask, sa, inv_alpha);
    }
    /**
     * Chooses one of three routes by buffer kind. A null buffer sends no image at all. A direct
     * buffer is passed as the ByteBuffer argument. A heap buffer is unwrapped to its backing array
     * and sent in the byte[] slot instead.
     */
    public void RunWithRgbaBuffer(ByteBuffer rgbaBuffer, int is_rgba, int pic_width, int pic_height,
                            byte[] pMaskData, int maskSize, int maskStride,
                            int mask_mirror, boolean paint_anti_alias,
                            int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
                            float sa, float inv_alpha){
        if(null == rgbaBuffer){
            nativeRunWithRgbaYuv(mNativeInstance, null, null, is_rgba, pMaskData,
                    maskSize, maskStride,
                    pic_width, pic_height,  mask_mirror,
                    paint_anti_alias, split_y, direction, reverse , inverse,
                    cancel_mask, sa, inv_alpha);
        } else if(rgbaBuffer.isDirect()) {
            nativeRunWithRgbaYuv(mNativeInstance, null, rgbaBuffer, is_rgba, pMaskData,
                    maskSize, maskStride,
                    pic_width, pic_height,  mask_mirror,
                    paint_anti_alias, split_y, direction, reverse , inverse,
                    cancel_mask, sa, inv_alpha);
        } else {
            // ByteBuffer.array throws for a read-only heap buffer or one without an accessible
            // array, so such a buffer fails here before reaching native code.
            nativeRunWithRgbaYuv(mNativeInstance, rgbaBuffer.array(), null, is_rgba, pMaskData,
                    maskSize, maskStride,
                    pic_width, pic_height,  mask_mirror,
                    paint_anti_alias, split_y, direction, reverse , inverse,
                    cancel_mask, sa, inv_alpha);
        }
    }
    // The NV21 data is passed in the mask data slot, with no RGBA input.
    public void RunWithNV21(byte[] rgb, int maskSize, int maskStride,
                            int pic_width, int pic_height,
                            int mask_mirror, boolean paint_anti_alias,
                            int split_y, int direction, int reverse, boolean inverse, int cancel_mask,
                            float sa, float inv_alpha){
        // is_rgba is fixed to 0 and both image slots are null, so rgb is the only pixel source the
        // native call receives.
        nativeRunWithRgbaYuv(mNativeInstance, null, null, 0, rgb,
                maskSize, maskStride,
                pic_width, pic_height,  mask_mirror,
                paint_anti_alias, split_y, direction, reverse , inverse,
                cancel_mask, sa, inv_alpha);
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
     * Explicit free. Afterward mNativeInstance is 0, so repeated release calls do nothing and
     * finalize will not free the handle again.
     */
    public void release(){
        if (0 != mNativeInstance) {
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    private static native void nativeFinalizer(long nativePtr);
    private static native void nativeRelease(long nativePtr);

}
