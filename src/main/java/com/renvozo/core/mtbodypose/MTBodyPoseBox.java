/*
 * Holds one native body-pose box object. The static block loads five native libraries when the
 * class is loaded. create() builds an instance whose constructor obtains the handle.
 * nativeInstance() hands that handle to MTBodyposeDetector.GetBoxs, and release frees it and
 * resets it to 0.
 */
package com.renvozo.core.mtbodypose;

public class MTBodyPoseBox {

    private long nativeInstance = 0;

    public static native long nativeMTBodyPoseBoxCreate();

    public static native void nativeMTBodyPoseBoxRelease(long instance);

    static {
        System.loadLibrary("Manis");
        System.loadLibrary("mtcvlite");
        System.loadLibrary("mtimage");
        System.loadLibrary("yuv");
        System.loadLibrary("mtbodypose");
    }

    private MTBodyPoseBox() {
        if (nativeInstance != 0) {
            return;
        }
        nativeInstance = nativeMTBodyPoseBoxCreate();
    }

    public static MTBodyPoseBox create() {
        return new MTBodyPoseBox();
    }

    public long nativeInstance() {
        return nativeInstance;
    }

    public void release() {
        if (0L != nativeInstance) {
            nativeMTBodyPoseBoxRelease(nativeInstance);
            nativeInstance = 0;
        }
    }
}
