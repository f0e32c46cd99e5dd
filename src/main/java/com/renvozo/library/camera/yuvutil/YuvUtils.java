/*
 * Exposes static Java entry points over a native image-conversion library. A static initializer
 * loads the yuvwrapper library once, when the class is first initialized, and each public method
 * forwards its arguments to a private native method. The NV21 methods rotate, scale, flip and crop
 * frames held in byte arrays. The gray-conversion methods accept RGBA data as heap arrays or
 * ByteBuffers and choose the native overload that matches how each buffer is stored. The Java side
 * keeps no state beyond the loaded library and checks no sizes or bounds.
 */
package com.renvozo.library.camera.yuvutil;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import application.ApplicationHolder;

import loader.NativeLibraryLoader;

public final class YuvUtils {

    static {
        // The library must load before any native method can run. With no application Context the
        // plain system loader is used; otherwise the loader that takes a Context is used. If
        // loading throws, the class fails to initialize and later uses of it fail as well.
        Context context = ApplicationHolder.getContext();
        if (context == null) {
            Log.d("YuvUtils", "System.loadLibrary");
            System.loadLibrary("yuvwrapper");
        } else {
            Log.d("YuvUtils", "ReLinker.loadLibrary");
            NativeLibraryLoader.load(context, "yuvwrapper");
        }
    }

    /**
     * The overloads of each native method differ only in whether each buffer is a byte[] or a
     * ByteBuffer; the public wrappers below choose one by checking isDirect.
     */
    private native static void NV21ToRGBARotateScale(byte[] src, byte[] buffer, int width,
            int height, int outputWidth, int outputHeight,
            int rotation, boolean flipHorizontal,
            boolean flipVertical, byte[] output);

    private native static void NV21ToRGBARotateScale(ByteBuffer src , byte[] buffer, int width,
            int height, int outputWidth, int outputHeight,
            int rotation, boolean flipHorizontal,
            boolean flipVertical, ByteBuffer output);

    private native static void yuvNv21CropNative(byte[] input, int width, int imageHeight,
            byte[] output,
            int left, int top, int cropWidth, int cropHeight);

    private native static void RGBA8888ToGray(ByteBuffer rgbaBuffer,
            int Stride,
            ByteBuffer out_buffer,
            int out_Stride,
            int size);

    private native static void RGBA8888ToGray(ByteBuffer rgbaBuffer,
            int Stride,
            byte[] out_buffer,
            int out_Stride,
            int size);

    private native static void RGBA8888ToGray(byte[] rgbaBuffer,
            int Stride,
            ByteBuffer out_buffer,
            int out_Stride,
            int size);

    private native static void RGBA8888ToGray(byte[] rgbaBuffer,
            int Stride,
            byte[] out_buffer,
            int out_Stride,
            int size);

    private native static void ARGB8888ToGray(byte[] rgbaBuffer,
            int Stride,
            byte[] out_buffer,
            int out_Stride,
            int size);

    private native static void ARGB8888ToGray(ByteBuffer rgbaBuffer,
            int Stride,
            byte[] out_buffer,
            int out_Stride,
            int size);

    private native static void ARGB8888ToNV12(byte[] argb,
            byte[] nv12,
            int width,
            int height);

    private native static void ARGB8888ToNV12(ByteBuffer argb,
            byte[] nv12,
            int width,
            int height);

    public static void nv21ToRgbaRotateScale(@NonNull byte[] nv21,
            @NonNull byte[] buffer,
            int width,
            int height,
            int outputWidth,
            int outputHeight,
            int degree,
            boolean mirror,
            boolean flip,
            byte[] output) {
        // degree is passed as the rotation, mirror as the horizontal flip and flip as the vertical
        // flip. Nothing is checked here, so every array must already fit width, height and the
        // output size.
        NV21ToRGBARotateScale(nv21, buffer, width, height, outputWidth, outputHeight, degree,
                mirror, flip, output);
    }

    /**
     * yuv NV21 格式裁剪
     *
     * @param input      输入数组
     * @param width      输入数组占据宽度
     * @param height     输入数组占据高度
     * @param output     裁剪数组
     * @param left       裁剪后左坐标
     * @param top        裁剪后上坐标
     * @param cropWidth  裁剪后宽度
     * @param cropHeight 裁剪后高度
     */
    public static void nv21Crop(byte[] input,
            int width,
            int height,
            byte[] output,
            int left,
            int top,
            int cropWidth,
            int cropHeight) {
        // height is forwarded as the native imageHeight, and the crop rectangle is passed through
        // unchanged.
        yuvNv21CropNative(input, width, height, output, left, top, cropWidth, cropHeight);
    }

    /**
     * Convert RGBA-buffer to Grayscale
     *
     * @param rgbaBuffer rgba buffer
     * @param rgbaStride rgba stride
     * @param outBuffer  output gray buffer
     * @param outStride  output stride
     * @param size       size
     */
    public static void rgbaBufferToGray(@NonNull ByteBuffer rgbaBuffer,
            int rgbaStride,
            @NonNull ByteBuffer outBuffer,
            int outStride,
            int size) {
        // A direct buffer goes to native code as a ByteBuffer, while a heap buffer is unwrapped
        // with array(), which throws for a read-only buffer or one without an accessible backing
        // array. For example, a direct RGBA input with a heap output uses the ByteBuffer-to-byte[]
        // overload.
        if (rgbaBuffer.isDirect()) {
            if (outBuffer.isDirect()) {
                RGBA8888ToGray(rgbaBuffer, rgbaStride, outBuffer, outStride, size);
            } else {
                RGBA8888ToGray(rgbaBuffer, rgbaStride, outBuffer.array(), outStride, size);
            }
        } else {
            if (outBuffer.isDirect()) {
                RGBA8888ToGray(rgbaBuffer.array(), rgbaStride, outBuffer, outStride, size);
            } else {
                RGBA8888ToGray(rgbaBuffer.array(), rgbaStride, outBuffer.array(),
                        outStride, size);
            }
        }
    }

    public static void rgbaBufferToGrayArray(@NonNull ByteBuffer rgbaBuffer,
            int rgbaStride,
            @NonNull byte[] outBuffer,
            int outStride,
            int size) {
        // A heap input is unwrapped and routed through rgbaArrayToGray, so both branches write
        // straight into the caller's byte array.
        if (rgbaBuffer.isDirect()) {
            RGBA8888ToGray(rgbaBuffer, rgbaStride, outBuffer, outStride, size);
        } else {
            rgbaArrayToGray(rgbaBuffer.array(), rgbaStride, outBuffer, outStride, size);
        }
    }

    public static void rgbaArrayToGray(@NonNull byte[] rgbaBuffer,
            int rgbaStride,
            @NonNull byte[] outBuffer,
            int outStride,
            int size) {
        RGBA8888ToGray(rgbaBuffer, rgbaStride, outBuffer, outStride, size);
    }

}
