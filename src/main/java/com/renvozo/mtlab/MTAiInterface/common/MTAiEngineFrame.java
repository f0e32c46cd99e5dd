/*
 * Wraps a native frame object that describes one input to the engine: color and gray images,
 * first-frame and capture flags, and a texture ID. These are held in Java fields until syncFrame
 * copies them over. The constructor creates the native object, clearFrame resets both sides, and
 * finalize destroys it.
 */
package com.renvozo.mtlab.MTAiInterface.common;

public class MTAiEngineFrame {
    public MTAiEngineImage colorImage = null;
    public MTAiEngineImage grayImage = null;
    public boolean firstFrame = false;
    public boolean captureFrame = false;
    public int frameTextureID = 0;

    /**
     * Native frame handle, created in the constructor and destroyed in finalize.
     */
    private long mNativeInstance = 0;
    public MTAiEngineFrame() {
        if (0 == mNativeInstance) {
            mNativeInstance = nativeCreateInstance();
        }
    }
    public void clearFrame() {
        colorImage = null;
        grayImage = null;
        firstFrame = false;
        captureFrame = false;
        frameTextureID = 0;

        nativeClearFrame(mNativeInstance);
    }
    @Override
    protected void finalize() throws Throwable {
        try {
            nativeDestroyInstance(mNativeInstance);
        } finally {
            super.finalize();
        }
    }
    public long getNativeInstance(){
        return mNativeInstance;
    }

    /**
     * Images are sent by their native handles and only when they are non-null, so a null image
     * makes no call. The two flags and the texture ID are sent every time.
     */
    public void syncFrame() {
        if(null != colorImage) {
            nativeSetColorImage(mNativeInstance, colorImage.getNativeInstance());
        }

        if(null != grayImage) {
            nativeSetGrayImage(mNativeInstance, grayImage.getNativeInstance());
        }

        nativeSetIsFirstFrame(mNativeInstance, firstFrame);

        nativeSetIsCaptureFrame(mNativeInstance, captureFrame);

        nativeSetFrameTextureID(mNativeInstance, frameTextureID);
    }

    private static native long nativeCreateInstance();
    private static native void nativeDestroyInstance(long instance);
    private static native void nativeClearFrame(long instance);
    private static native void nativeSetColorImage(long instance, long colorInstance);
    private static native void nativeSetGrayImage(long instance, long grayInstance);
    private static native void nativeSetIsFirstFrame(long instance, boolean isFirstFrame);
    private static native void nativeSetIsCaptureFrame(long instance, boolean isCaptureFrame);
    private static native void nativeSetFrameTextureID(long instance, int frameTextureID);
}
