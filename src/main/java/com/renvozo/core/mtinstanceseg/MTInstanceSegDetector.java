/*
 * Wraps a native instance-segmentation engine behind the handle in mNativeClassID. The constructor
 * creates the native object, and Init configures it from the given strings and AssetManager. Run
 * sends image pixels to native code and returns its MTInstanceArray. Release frees the handle and
 * sets it to 0, after which SetMaxDetectNum does nothing and both Run overloads return null.
 */
package com.renvozo.core.mtinstanceseg;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class MTInstanceSegDetector {
    /**
     * Native object handle; 0 means released, and every method except Init checks it before
     * calling native code.
     */
    private long mNativeClassID;

    /**
     * Plain holder with public fields and no logic; a filled instance reaches Java only as the
     * return value of nativeRun.
     */
    public static class MTInstanceArray {

        public static class MTBoxInfo {
            public float x1;
            public float y1;
            public float x2;
            public float y2;
            public float score;
        }

        public static class MTMaskInfo {
            public byte[] mask;
            public int iWidth;
            public int iHeight;
        }

        public int iSize;
        public MTMaskInfo[] mask_info;
        public MTBoxInfo[] box_info;

    }

    public MTInstanceSegDetector() {
        long nativeCreate = nativeCreate();
        this.mNativeClassID = nativeCreate;
    }

    public int Init(String model_path, String key_file, String tensor_name, String pro, AssetManager assetManager) {
        return nativeInit(model_path, key_file, tensor_name, pro, assetManager, this.mNativeClassID);
    }

    /**
     * Zeroing the field after nativeRelease makes a second Release a no-op, so the native object
     * is freed at most once from here.
     */
    public void Release() {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0) {
            nativeRelease(nativeClassID);
            this.mNativeClassID = 0;
        }
    }

    public void SetMaxDetectNum(int max_detect_num) {
        final long id = this.mNativeClassID;
        if (id != 0) {
            nativeSetMaxDetectNum(id, max_detect_num);
        }
    }

    /**
     * Returns null once released. The pixels cross to native code either as a ByteBuffer or as a
     * byte array, chosen by the buffer kind.
     */
    public MTInstanceArray Run(ByteBuffer img, int width, int height, int numChannels, int format) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0) {
            // A direct buffer has no Java backing array, so it is passed itself; calling array()
            // on it would throw UnsupportedOperationException.
            if (img.isDirect()) {
                return nativeRun(img, null, width, height, numChannels, format, 1, this.mNativeClassID);
            } else {
                // array() hands over the whole backing array, so the buffer's position and
                // arrayOffset are not applied; a read-only heap buffer throws
                // ReadOnlyBufferException here.
                return nativeRun(null, img.array(), width, height, numChannels, format, 1, this.mNativeClassID);
            }
        }
        return null;
    }

    /**
     * Array overload; the pixels always go through the img_bytes slot with the ByteBuffer slot
     * null.
     */
    public MTInstanceArray Run(byte[] img, int width, int height, int numChannels, int format) {
        int direct = 1;
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0) {
            return nativeRun(null, img, width, height, numChannels, format, direct, this.mNativeClassID);
        }
        return null;
    }


    static {
        // Runs once when the class initializes, before nativeCreate in the constructor can be
        // reached; if either library cannot be found, UnsatisfiedLinkError makes class
        // initialization fail.
        System.loadLibrary("Manis");
        System.loadLibrary("mtinstancesegment");
    }

    public static native long nativeCreate();

    public static native void nativeRelease(long handle);

    public static native MTInstanceArray nativeRun(ByteBuffer img, byte[] img_bytes, int width, int height, int numChannels, int format, int direct, long handle);

    public static native void nativeSetMaxDetectNum(long handle, int max_detect_num);

    public static native int nativeInit(String key_file, String tensor_name, String pro, String paramPath, AssetManager assetManager, long handle);
}
