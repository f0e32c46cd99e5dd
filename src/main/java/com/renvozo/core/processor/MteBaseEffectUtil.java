package com.renvozo.core.processor;

import java.nio.ByteBuffer;

/** Pixel-format helpers of the effect core. */
public final class MteBaseEffectUtil {
    private MteBaseEffectUtil() {
    }

    /**
     * Writes the luma of each RGBA pixel of src (rows of stride bytes) into gray, one byte a
     * pixel, rows of width bytes.
     */
    public static void rgba8888ToGray(ByteBuffer src, int stride, ByteBuffer gray, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * stride + x * 4;
                int r = src.get(p) & 0xFF;
                int g = src.get(p + 1) & 0xFF;
                int b = src.get(p + 2) & 0xFF;
                gray.put(y * width + x, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
            }
        }
    }
}
