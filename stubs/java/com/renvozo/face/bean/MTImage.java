package com.renvozo.face.bean;

import java.nio.ByteBuffer;

/**
 * Stand-in for the face SDK's image wrapper (the SDK is a native engine, not rebuilt here): it
 * keeps the size of the image it was made from.
 */
public class MTImage {
    public enum PixelFormat { GRAY, RGBA, NV21 }

    private final int width;
    private final int height;

    private MTImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static MTImage createImageFromFormatByteArray(int width, int height, byte[] data, PixelFormat format, int orientation, int stride) {
        return new MTImage(width, height);
    }

    public static MTImage createImageFromFormatByteBuffer(int width, int height, ByteBuffer data, PixelFormat format, int orientation, int stride) {
        return new MTImage(width, height);
    }

    /** pointer is the engine's address of the pixels (a NativeBitmap's handle here). */
    public static MTImage createImageFromFormatBytePointer(int width, int height, long pointer, PixelFormat format, int orientation, int stride) {
        return new MTImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
