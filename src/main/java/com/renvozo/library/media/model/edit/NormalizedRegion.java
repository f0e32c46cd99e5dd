/*
 * Turns a pixel rectangle into fractions of the image size, flipping the vertical axis so that 0
 * is the image bottom and 1 its top.
 */
package com.renvozo.library.media.model.edit;

import android.graphics.Rect;

/**
 * 标准化的矩形对象
 */
public class NormalizedRegion {
    private float normalizedLeft;
    private float normalizedRight;
    private float normalizedTop;
    private float normalizedBottom;
    private int width;
    private int height;

    public NormalizedRegion(Rect rect, float imageWidth, float imageHeight) {
        // Float division, so a zero image size gives Infinity or NaN rather than an exception.
        // Example: left 10 in a 100-wide image gives 0.1.
        normalizedLeft = rect.left / imageWidth;
        normalizedRight = rect.right / imageWidth;
        // The flip puts the top above the bottom. For an image 200 high with a rect top of 50 and
        // bottom of 150, normalizedBottom = (200-150)/200 = 0.25 and normalizedTop = (200-50)/200
        // = 0.75.
        normalizedBottom = (imageHeight - rect.bottom) / imageHeight;
        normalizedTop = (imageHeight - rect.top) / imageHeight;
        // Width and height stay in pixels and have no getters.
        this.width = rect.width();
        this.height = rect.height();
    }

    public float getNormalizedRight() {
        return normalizedRight;
    }

    public float getNormalizedTop() {
        return normalizedTop;
    }

    public float getNormalizedLeft() {
        return normalizedLeft;
    }

    public float getNormalizedBottom() {
        return normalizedBottom;
    }
}
