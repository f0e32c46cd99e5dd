/*
 * Maps a source size to a standard aspect ratio, and computes how to place a width x height source
 * inside a target area. Each fit method writes the placement into a Rect supplied by the caller
 * and returns the scale factor it used. fitInside letterboxes the source. fitWithMargin does the
 * same but shrinks near-square sources into a smaller centered box. fitCenterCrop fills the target
 * and crops the overflow, and fitWidth matches the width only. The methods keep no state and do
 * not depend on each other.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.Rect;

public class AspectRatioUtil {

    /**
     * Returns null when either side is zero, otherwise a {w, h} pair. For example, 1920x1080 gives
     * a ratio of 1.7778, which is within 0.05 of 16:9, so the result is {16, 9}. For 2400x1080 the
     * ratio is 2.22, which matches no band, so the result falls back to {4, 3}.
     */
    public static int[] getStandardRatio(int width, int height) {
        final int[] retRatio;
        if (width == 0 || height == 0) {
            retRatio = null;
        } else {
            // Dividing by 1.0f forces float division; integer division would turn 1920/1080 into 1
            // and every landscape size would land on the square check.
            final float ratio = (width / 1.0f) / height;
            // match against the standard ratios with a small tolerance
            if (Math.abs(ratio - 1.0f) < 0.05f) {
                retRatio = new int[]{1, 1};
            } else if (Math.abs(ratio - 1.3333334f) < 0.05f) {
                retRatio = new int[]{4, 3};
            } else if (Math.abs(ratio - 0.75f) < 0.05f) {
                retRatio = new int[]{3, 4};
            } else if (Math.abs(ratio - 1.7777777778f) < 0.05f) {
                retRatio = new int[]{16, 9};
            } else if (Math.abs(ratio - 0.5625f) < 0.05f) {
                retRatio = new int[]{9, 16};
            } else if (Math.abs(ratio - 2.0f) < 0.05f) {
                // A 2:1 source is reported as {18, 9}, not in reduced form.
                retRatio = new int[]{18, 9};
            } else if (Math.abs(ratio - 0.5f) < 0.05f) {
                retRatio = new int[]{9, 18};
            } else {
                // Only unmatched ratios reach this point, and they are split by orientation; equal
                // sides never get here because they already matched 1:1.
                retRatio = width > height ? new int[]{4, 3} : new int[]{3, 4};
            }
        }
        return retRatio;
    }

    /**
     * Picks the binding dimension by comparing the source and target ratios, then centers along
     * the other axis. For example, 200x100 into 100x100: the ratio 2 is at least 1, so scale is
     * 0.5, dy is (100 - 50) / 2 = 25, and the rect is (0, 25, 100, 75). Sizes are expected to be
     * nonzero; float division by zero gives infinity or NaN and does not throw.
     */
    public static float fitInside(int width, int height, int targetWidth, int targetHeight, Rect inputOutputRect) {
        final int dx, dy;
        final float scale;
        // compute the scaling factor and the center location for the picture
        float ratio = width / (float) height;
        float target = targetWidth / (float) targetHeight;
        if (ratio >= target) {
            // fit to width
            scale = targetWidth / (float) width;
            dx = 0;
            dy = (int) ((targetHeight - height * scale) / 2);
        } else {
            // fit to height
            scale = targetHeight / (float) height;
            dx = (int) ((targetWidth - width * scale) / 2);
            dy = 0;
        }

        inputOutputRect.left = dx;
        inputOutputRect.top = dy;
        // Right and bottom mirror the offsets, so the rect stays symmetric in the target;
        // truncating dx or dy to int can make it one pixel larger than the scaled source.
        inputOutputRect.right = targetWidth - dx;
        inputOutputRect.bottom = targetHeight - dy;
        return scale;
    }

    /**
     * Behaves like fitInside except for near-square sources, which get a centered box of 0.55
     * times the target instead of filling it.
     */
    public static float fitWithMargin(int width, int height, int targetWidth, int targetHeight, Rect inputOutputRect) {
        final float ratio = width / (float) height, target = targetWidth / (float) targetHeight;
        final float r = 0.55f;
        final int dx, dy;
        final float scale;

        // nearly square sources are placed in a centered box of the reduced size
        if (!(ratio <= 0.99f || ratio >= 1.01f)) {
            final int targetW = (int) (r * targetWidth);
            final int targetH = (int) (r * targetHeight);
            // The source is scaled to fit inside the reduced box. Example:
            // 100x100 into 100x100 gives targetW 55, scale 0.55 and dx 22.
            scale = Math.min(targetW / (float) width, targetH / (float) height);
            dx = (int) ((targetWidth - width * scale) / 2);
            dy = (int) ((targetHeight - height * scale) / 2);
        } else {
            if (ratio >= target) {
                scale = targetWidth / (float) width;
                dx = 0;
                dy = (int) ((targetHeight - height * scale) / 2);
            } else {
                scale = targetHeight / (float) height;
                dx = (int) ((targetWidth - width * scale) / 2);
                dy = 0;
            }
        }

        inputOutputRect.left = dx;
        inputOutputRect.top = dy;
        inputOutputRect.right = targetWidth - dx;
        inputOutputRect.bottom = targetHeight - dy;
        return scale;
    }

    /**
     * Scales so the source covers the target, using the dimension that leaves overflow, and
     * centers the crop. For example, 200x100 into 100x100: scale is 1, moveLeft is 50, the dst
     * rect is (50, 0, 150, 100), and the canvas rect becomes (0, 0, 100, 100) inset by (-50, 0),
     * which is (-50, 0, 150, 100).
     */
    public static float fitCenterCrop(int width, int height, int targetWidth, int targetHeight, Rect inputOutputDstRect, Rect outputCanvasRect) {
        float moveLeft = 0, moveTop = 0, scale;
        final float ratio = width / (float) height, target = targetWidth / (float) targetHeight;
        if (ratio >= target) {
            scale = targetHeight / (float) height;
            moveLeft = (width * scale - targetWidth) / 2;
        } else {
            scale = targetWidth / (float) width;
            moveTop = (height * scale - targetHeight) / 2;
        }

        inputOutputDstRect.left = (int) moveLeft;
        inputOutputDstRect.top = (int) moveTop;
        inputOutputDstRect.right = (int) (width * scale - moveLeft);
        inputOutputDstRect.bottom = (int) (height * scale - moveTop);
        outputCanvasRect.set(0, 0, inputOutputDstRect.width(), inputOutputDstRect.height());
        // The negative inset widens the canvas by the crop offset on each side, so it spans the
        // whole scaled source.
        outputCanvasRect.inset(-inputOutputDstRect.left, -inputOutputDstRect.top);
        return scale;
    }

    /**
     * Scales by width only; the height follows and may exceed any target height. For example,
     * 100x200 with targetWidth 50 gives scale 0.5 and rect (0, 0, 50, 100).
     */
    public static float fitWidth(int width, int height, int targetWidth, Rect inputOutputDstRect) {
        float scale = targetWidth / (float) width;
        inputOutputDstRect.left = 0;
        inputOutputDstRect.top = 0;
        inputOutputDstRect.right = targetWidth - 0;
        inputOutputDstRect.bottom = (int) (height * scale - 0);
        return scale;
    }

}
