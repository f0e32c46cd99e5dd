package com.renvozo.core.processor;

import java.nio.ByteBuffer;

/**
 * Stand-in for the image engine's pixel utilities (a native library, not rebuilt here): the one
 * conversion the AR preview calls, done in Java.
 */
public class MteBaseEffectUtil {
    /**
     * RGBA pixels (rows of stride bytes) to one luma byte a pixel (BT.601 weights) in gray, row
     * after row of width bytes.
     */
    public static void rgba8888ToGray(ByteBuffer rgba, int stride, ByteBuffer gray, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 4;
                int r = rgba.get(i) & 0xff;
                int g = rgba.get(i + 1) & 0xff;
                int b = rgba.get(i + 2) & 0xff;
                gray.put(y * width + x, (byte) ((299 * r + 587 * g + 114 * b) / 1000));
            }
        }
    }
}
