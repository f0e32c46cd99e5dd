package com.renvozo.core.types;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The image type that the imaging engines work on. The engine keeps it in native memory; here it
 * holds an ARGB_8888 {@link Bitmap}, and its handle ({@link #nativeInstance()}) is a number that
 * stays unique while the image lives and is 0 once it is recycled.
 */
public class NativeBitmap {
    private static final AtomicLong NEXT_INSTANCE = new AtomicLong(1);

    private Bitmap image;
    private long instance;

    private NativeBitmap(Bitmap image) {
        this.image = image;
        this.instance = NEXT_INSTANCE.getAndIncrement();
    }

    /** An empty image (0 x 0) that a later {@link #setImage} or engine call fills. */
    public static NativeBitmap createBitmap() {
        return new NativeBitmap(null);
    }

    /** A transparent image of the given size. */
    public static NativeBitmap createBitmap(int width, int height) {
        return new NativeBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** A copy of the pixels of bitmap; a null or recycled bitmap gives an empty image. */
    public static NativeBitmap createBitmap(Bitmap bitmap) {
        NativeBitmap result = createBitmap();
        result.setImage(bitmap);
        return result;
    }

    /** Copies bitmap into dst, which takes bitmap's size. */
    public static void drawBitmap(Bitmap bitmap, NativeBitmap dst) {
        if (dst != null) {
            dst.setImage(bitmap);
        }
    }

    /** Copies src's pixels into dst, which takes src's size. */
    public static void drawBitmap(NativeBitmap src, NativeBitmap dst) {
        if (dst != null) {
            dst.setImage(src == null ? null : src.image);
        }
    }

    /** Replaces the pixels with a copy of bitmap's (null or recycled empties the image). */
    public void setImage(Bitmap bitmap) {
        image = bitmap == null || bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (instance == 0) {
            instance = NEXT_INSTANCE.getAndIncrement();
        }
    }

    /** A new Bitmap with the pixels, or null when the image is empty or recycled. */
    public Bitmap getImage() {
        return image == null ? null : image.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A new Bitmap of the pixels scaled to the given size, or null when the image is empty. */
    public Bitmap getImage(int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return null;
        }
        if (width == image.getWidth() && height == image.getHeight()) {
            return getImage();
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public NativeBitmap copy() {
        return createBitmap(image);
    }

    /** A new image of the given size, filtered from this one; empty when this one is. */
    public NativeBitmap scale(int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return createBitmap();
        }
        return new NativeBitmap(Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true));
    }

    /**
     * Takes a frame read back with glReadPixels (RGBA bytes, one int per pixel, rows from the
     * bottom when rowOrder is 0, as GL reads them) and makes it the image.
     */
    public void setPixels(int[] pixels, int width, int height, int rowOrder) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int srcRow = rowOrder == 0 ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int abgr = pixels[srcRow * width + x];
                argb[y * width + x] = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        image = bitmap;
        if (instance == 0) {
            instance = NEXT_INSTANCE.getAndIncrement();
        }
    }

    /** Copies the pixels as RGBA bytes into buffer. */
    public void copyPixelsToBuffer(Buffer buffer) {
        if (image != null) {
            image.copyPixelsToBuffer(buffer);
        }
    }

    public long nativeInstance() {
        return instance;
    }

    /** The engine's address of the pixels: here the image's handle. */
    public long getPixelsPointer() {
        return image == null ? 0 : instance;
    }

    public boolean isRecycled() {
        return instance == 0;
    }

    public void recycle() {
        if (image != null) {
            image.recycle();
        }
        image = null;
        instance = 0;
    }
}
