/*
 * Single-method contract for drawing a patched world into a given rect of a canvas, with flags
 * passed through to the implementation.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;

public interface PatchedWorldRenderer {
    void draw2(@NonNull Canvas canvas, @NonNull Rect rect, boolean restorable, boolean needScale, boolean isOnScreenCanvas, boolean isFinalRelease);

}
