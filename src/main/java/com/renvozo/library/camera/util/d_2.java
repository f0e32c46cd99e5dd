package com.renvozo.library.camera.util;

import android.graphics.RectF;

/**
 * Turns a rect about its centre by a multiple of 90 degrees: a quarter turn swaps its width and
 * height.
 */
public class d_2 {

    public static void a(int rotation, RectF src, RectF dst) {
        float cx = src.centerX();
        float cy = src.centerY();
        float halfW = src.width() / 2;
        float halfH = src.height() / 2;
        if (rotation % 180 != 0) {
            float t = halfW;
            halfW = halfH;
            halfH = t;
        }
        dst.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }
}
