/*
 * Wraps a native image object together with Java copies of its width, height, orientation, stride
 * and pixel format. Static factories build one from a byte array, a ByteBuffer, a raw pointer
 * value or a Bitmap. Each factory sets the Java fields, asks native code for the handle, and keeps
 * a reference to its source. cloneMTImage, clone and rotateTo produce new instances whose handles
 * come from native clone or rotate calls. release destroys the native object and is also run by
 * finalize.
 */
package com.renvozo.mtlab.MTAiInterface.common;

import android.graphics.Bitmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MTAiEngineImage implements Cloneable {

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Starts at 1, the same orientation createImageFromBitmap passes.
     */
    private int mOrientation = 1;
    private int mStride = 0;
    /**
     * Params has source retention, so it only marks the intended PixelFormat constants;
     * setPixelFormat still accepts any int.
     */
    @PixelFormat.Params
    private int mPixelFormat;

    /**
     * Each factory stores its source in one of these three fields. Holding the array or buffer
     * keeps it reachable for as long as this object is.
     */
    private byte[] mImageBytes;
    private ByteBuffer mImageByteBuffer;
    private long mImageBytePointer;

    private long mNativeInstance = 0;

    public static class PixelFormat {
        /**
         *  8 bits, single-component,采用Gray格式，图片是单通道
         */
        public static final int GRAY = 0;
        /**
         *  32 bits, 4 components, RGBA
         */
        public static final int RGBA = 1;
        /**
         *  32 bits, 4 components, BGRA
         */
        public static final int BGRA = 2;
        /**
         *  YUV NV12
         */
        public static final int NV12 = 3;
        /**
         *  YUV NV21
         */
        public static final int NV21 = 4;

        public static final int I420 = 5;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Params {
        }
    }

    /**
     * A direct buffer goes to the direct-buffer native call. Any other buffer goes through
     * array(), which throws for a read-only buffer or one without a backing array.
     */
    public static MTAiEngineImage createImageFromFormatByteBuffer(int width, int height, ByteBuffer buffer, @PixelFormat.Params int pixelFormat, int orientation, int stride) {
        MTAiEngineImage frame = new MTAiEngineImage();
        frame.mImageByteBuffer = buffer;
        frame.setWidth(width);
        frame.setHeight(height);
        frame.setOrientation(orientation);
        frame.setStride(stride);
        frame.setPixelFormat(pixelFormat);
        if (buffer.isDirect()) {
            frame.mNativeInstance = MTAiEngineImage.nativeCreateImageFromFormatByteDirectBuffer(width, height, buffer, pixelFormat, orientation, stride);
        } else {
            frame.mNativeInstance = MTAiEngineImage.nativeCreateImageFromFormatByteArray(width, height, buffer.array(), pixelFormat, orientation, stride);
        }
        return frame;
    }

    public static MTAiEngineImage createImageFromFormatByteArray(int width, int height, byte[] bytes, @PixelFormat.Params int pixelFormat, int orientation, int stride) {
        MTAiEngineImage frame = new MTAiEngineImage();
        frame.mImageBytes = bytes;
        frame.setWidth(width);
        frame.setHeight(height);
        frame.setOrientation(orientation);
        frame.setStride(stride);
        frame.setPixelFormat(pixelFormat);
        frame.mNativeInstance = MTAiEngineImage.nativeCreateImageFromFormatByteArray(width, height, bytes, pixelFormat, orientation, stride);
        return frame;
    }

    /**
     * The pointer is a plain long passed to native unchanged; nothing on the Java side checks or
     * frees it.
     */
    public static MTAiEngineImage createImageFromFormatBytePointer(int width, int height, long bytePointer, @PixelFormat.Params int pixelFormat, int orientation, int stride) {
        MTAiEngineImage frame = new MTAiEngineImage();
        frame.mImageBytePointer = bytePointer;
        frame.setWidth(width);
        frame.setHeight(height);
        frame.setOrientation(orientation);
        frame.setStride(stride);
        frame.setPixelFormat(pixelFormat);
        frame.mNativeInstance = MTAiEngineImage.nativeCreateImageFromFormatBytePointer(width, height, bytePointer, pixelFormat, orientation, stride);
        return frame;
    }

    /**
     * Returns null for a null or recycled bitmap. A bitmap with a known config other than
     * ARGB_8888 is first copied to ARGB_8888, while a null config skips that copy. Pixels are then
     * copied into a new direct buffer, labelled RGBA with orientation 1, and given a stride equal
     * to the row bytes. For example, a 100×50 ARGB_8888 bitmap gives 400-byte rows and a
     * 20000-byte buffer.
     */
    public static MTAiEngineImage createImageFromBitmap(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        if (bmp.getConfig() != null && Bitmap.Config.ARGB_8888 != bmp.getConfig()) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bmp.getByteCount());
        bmp.copyPixelsToBuffer(byteBuffer);
        return MTAiEngineImage.createImageFromFormatByteBuffer(bmp.getWidth(), bmp.getHeight(),
                byteBuffer, MTAiEngineImage.PixelFormat.RGBA,
                1, bmp.getRowBytes());
    }

    /**
     * Copies the Java metadata and asks native code to clone the image behind the handle. The
     * source array, buffer and pointer fields are not copied.
     */
    public static MTAiEngineImage cloneMTImage(MTAiEngineImage image) {
        MTAiEngineImage mtImage = new MTAiEngineImage();
        mtImage.setWidth(image.getWidth());
        mtImage.setHeight(image.getHeight());
        mtImage.setOrientation(image.getOrientation());
        mtImage.setStride(image.getStride());
        mtImage.setPixelFormat(image.getPixelFormat());
        mtImage.mNativeInstance = nativeCloneImage(image.mNativeInstance);
        return mtImage;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public Object clone() {
        MTAiEngineImage result = null;
        try {
            result = (MTAiEngineImage) super.clone();
            if (result != null) {
                result.setWidth(mWidth);
                result.setHeight(mHeight);
                result.setOrientation(mOrientation);
                result.setStride(mStride);
                result.setPixelFormat(mPixelFormat);
                result.mNativeInstance = nativeCloneImage(mNativeInstance);
            }
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class implements Cloneable
            throw new AssertionError(e);
        }
        return result;
    }

    public long getNativeInstance() {
        return mNativeInstance;
    }

    /**
     * Destroys the native image, zeroes the handle and drops the buffer reference. Buffer.clear
     * only resets position and limit and does not erase bytes. The byte array and pointer fields
     * are left as they are.
     */
    public void release() {
        nativeDestroyInstance(mNativeInstance);
        mNativeInstance = 0;
        if (mImageByteBuffer != null) {
            ((Buffer) mImageByteBuffer).clear();
            mImageByteBuffer = null;
        }
    }

    /**
     * Builds a new image from a native rotation of this one. Width, height and stride are read
     * back from the new native object rather than copied from this image, while the pixel format
     * is copied.
     */
    public MTAiEngineImage rotateTo(int newOrientation) {
        MTAiEngineImage newFrame = new MTAiEngineImage();
        newFrame.setOrientation(newOrientation);
        newFrame.setPixelFormat(getPixelFormat());
        long newFrameNativeInstance = MTAiEngineImage.nativeRotateImageTo(mNativeInstance, newOrientation);
        newFrame.mNativeInstance = newFrameNativeInstance;
        newFrame.setWidth(MTAiEngineImage.nativeGetWidth(newFrameNativeInstance));
        newFrame.setHeight(MTAiEngineImage.nativeGetHeight(newFrameNativeInstance));
        newFrame.setStride(MTAiEngineImage.nativeGetStride(newFrameNativeInstance));
        return newFrame;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * This and the other setters change only the Java copy; nothing here passes the new value to
     * native code.
     */
    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int mOrientation) {
        this.mOrientation = mOrientation;
    }

    public int getStride() {
        return mStride;
    }

    public void setStride(int mStride) {
        this.mStride = mStride;
    }

    public int getPixelFormat() {
        return mPixelFormat;
    }

    public void setPixelFormat(int pixelFormat) {
        this.mPixelFormat = pixelFormat;
    }


    private static native long nativeCreateImageFromFormatBytePointer(int width, int height, long bytePointer, int pixelFormat, int orientation, int stride);
    private static native long nativeCreateImageFromFormatByteArray(int width, int height, byte[] bytes, int pixelFormat, int orientation, int stride);
    private static native long nativeCreateImageFromFormatByteDirectBuffer(int width, int height, ByteBuffer buffer, int pixelFormat, int orientation, int stride);
    private static native void nativeDestroyInstance(long instance);
    private static native int nativeGetHeight(long instance);
    private static native long nativeRotateImageTo(long instance, int newOrientation);
    private static native int nativeGetStride(long instance);
    private static native int nativeGetWidth(long instance);
    private static native long nativeCloneImage(long instance);


}
