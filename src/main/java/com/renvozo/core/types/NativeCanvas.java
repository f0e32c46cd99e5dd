package com.renvozo.core.types;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws one native bitmap onto another: the source area (null = all of it) scaled into the target
 * area (null = all of the target).
 */
public class NativeCanvas {
    private final NativeBitmap target;

    public NativeCanvas(NativeBitmap target) {
        this.target = target;
    }

    public void drawBitmap(NativeBitmap source, Rect sourceArea, Rect targetArea) {
        Bitmap dst = target == null ? null : target.getImage();
        Bitmap src = source == null ? null : source.getImage();
        if (dst == null || src == null) {
            return;
        }
        Rect area = targetArea != null ? targetArea : new Rect(0, 0, dst.getWidth(), dst.getHeight());
        new Canvas(dst).drawBitmap(src, sourceArea, area, null);
        target.setImage(dst);
    }
}
