/*
 * Wraps a native portrait-inpainting engine that fills an image region selected by a mask. The
 * constructor creates the native object, and Init configures it from a JSON path and an
 * AssetManager. The two switches and the Run overloads send pixels to native code. Image and mask
 * go together either as Bitmaps, buffers or byte arrays. release frees the handle and sets it to
 * 0, after which the switches do nothing and the buffer and array Run overloads return null.
 */
package com.renvozo.core.mtportraitinpainting;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import app.log.Logger2;

import java.nio.ByteBuffer;

public class MTPortraitInpaintingDetector {
    /**
     * Native object handle, 0 after release; Init and the Bitmap Run pass it on without checking
     * it.
     */
    private long mNativeClassID;

    static {
        // Runs once at class initialization, before any constructor calls nativeCreate.
        Logger2.load("Manis");
        Logger2.load("mtportraitinpainting");
    }

    public MTPortraitInpaintingDetector() {
        long nativeCreate = nativeCreate();
        this.mNativeClassID = nativeCreate;
    }

    /**
     * Zeroing after nativeRelease makes repeated calls no-ops.
     */
    public void release() {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            nativeRelease(nativeClassID);
            this.mNativeClassID = 0L;
        }
    }

    /**
     * Passes the current handle unchecked, so after release native code receives 0.
     */
    public int Init(String jsonPath, AssetManager assetManager) {
        return nativeInit(jsonPath, assetManager, this.mNativeClassID);
    }

    /**
     * The boxed Boolean is unboxed for the native boolean parameter, so passing null throws
     * NullPointerException.
     */
    public void RemoveMotley(Boolean bRemoveMotley) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            nativeRemoveMotley(nativeClassID, bRemoveMotley);
        }
    }

    /**
     * The argument is unboxed like in RemoveMotley, and a null value throws NullPointerException.
     */
    public void SetInpaintingMethod(Boolean bRemoveMotley) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            nativeSetInpaintingMethod(nativeClassID, bRemoveMotley);
        }
    }

    /**
     * The same width and height are sent for both image and mask, and the result comes back as a
     * Bitmap straight from native code.
     */
    public Bitmap Run(Bitmap imgBitmap, Bitmap maskBitmap, int width, int height, boolean bUseCache) {
        return nativeBitmapRun(this.mNativeClassID, imgBitmap, width, height, maskBitmap, width, height, bUseCache);
    }

    /**
     * Image and mask share one size here. Only img decides the branch: if img is direct, mask goes
     * as a buffer too; otherwise mask.array() is called, which throws if mask is direct.
     */
    public byte[] Run(ByteBuffer img, ByteBuffer mask, int width, int height, boolean bUseCache) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            if (img.isDirect()) {
                return nativeRun(this.mNativeClassID, img, null, width, height, mask, null, width, height, bUseCache);
            } else {
                return nativeRun(this.mNativeClassID, null, img.array(), width, height, null, mask.array(), width, height, bUseCache);
            }
        }
        return null;
    }

    /**
     * Like the overload above, but the mask carries its own n_width and n_height, so it need not
     * match the image size.
     */
    public byte[] Run(ByteBuffer img, int width, int height, ByteBuffer mask, int n_width, int n_height, boolean bUseCache) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            if (img.isDirect()) {
                return nativeRun(this.mNativeClassID, img, null, width, height, mask, null, n_width, n_height, bUseCache);
            } else {
                return nativeRun(this.mNativeClassID, null, img.array(), width, height, null, mask.array(), n_width, n_height, bUseCache);
            }
        }
        return null;
    }

    /**
     * Byte array overload with one shared size; both arrays go through the byte slots, with the
     * buffer slots null.
     */
    public byte[] Run(byte[] img, byte[] mask, int width, int height, boolean bUseCache) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            return nativeRun(this.mNativeClassID, null, img, width, height, null, mask, width, height, bUseCache);
        }
        return null;
    }

    /**
     * Byte array overload where the mask size is given separately by n_width and n_height.
     */
    public byte[] Run(byte[] img, int width, int height, byte[] mask, int n_width, int n_height, boolean bUseCache) {
        final long nativeClassID = this.mNativeClassID;
        if (nativeClassID != 0L) {
            return nativeRun(this.mNativeClassID, null, img, width, height, null, mask, n_width, n_height, bUseCache);
        }
        return null;
    }

    private static native Bitmap nativeBitmapRun(long handle, Bitmap img, int width, int height, Bitmap mask, int n_width,
            int n_height, boolean bUseCache);

    public static native long nativeCreate();

    public static native int nativeInit(String jsonPath, AssetManager assetManager, long handle);

    public static native void nativeRelease(long handle);

    public static native byte[] nativeRun(long handle, ByteBuffer img, byte[] img_bytes, int width, int height,
            ByteBuffer mask, byte[] mask_bytes, int n_width, int n_height, boolean bUseCache);

    public static native void nativeSetInpaintingMethod(long handle, boolean isRemove);

    public static native void nativeRemoveMotley(long handle, boolean isRemove);
}
