/*
 * Holds one strip rect and its weight, and converts the shared stretch offset into this strip's
 * pixel growth and stretched rect; orientation 2 stretches along Y, and any other value along X.
 */
package com.renvozo.meitupic.modularbeautify.stretch;

import android.graphics.Rect;

/**
 * 形变切片.
 *
 */

public class StretchSlice {

    private Rect rect;


    /**
     * 该切片的形变比例.
     */

    private float ratio;

    /**
     * 形变模式: 1 按比例增加像素, 其他值按自身尺寸的倍数形变.
     */
    private int stretchMode = 1;

    private int orientation;


    public StretchSlice(int orientation, float featureValue) {
        this.orientation = orientation;
        this.ratio = featureValue;
        stretchMode = 1;
    }


    public Rect getRect() {
        return rect;
    }

    /**
     * Inverse of toPixels: divides a pixel amount by the weight, so 200 px at weight 0.5 gives
     * 400.
     */
    public float toRatio(int pixels) {
    	return pixels / ratio;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Offset times weight, truncated toward zero: 151 at weight 0.5 gives 75.
     */
    public int toPixels(float ratio) {
        return (int) (ratio * this.ratio);
    }


    /**
     * Keeps the leading edge and moves the trailing edge by offset times weight; empty strips are
     * left as they are. The trailing edge never passes the leading one, so 300..600 at weight 1
     * with offset -400 becomes 300..300. Returns null before setRect, and nothing here changes
     * stretchMode from 1.
     */
    public Rect computeRect(float ratio) {
        if (rect == null) {
            return null;
        }
        Rect newRect = new Rect();
        if (orientation == 2) {
            newRect.top = rect.top;
            if (stretchMode == 1) {
                newRect.bottom = rect.bottom > rect.top ? (int) (rect.bottom + ratio * this.ratio) : rect.bottom;
            } else {
                newRect.bottom = (int) (rect.bottom + (ratio + 1) * (rect.bottom - rect.top));
            }
            if (newRect.bottom < rect.top) {
                newRect.bottom = rect.top;
            }
            newRect.left = rect.left;
            newRect.right = rect.right;
        } else {
            newRect.left = rect.left;
            if (stretchMode == 1) {
                newRect.right = rect.right > rect.left ? (int) (rect.right + ratio * this.ratio) : rect.right;
            } else {
                newRect.right = (int) (rect.right + (ratio + 1) * (rect.right - rect.left));
            }
            if (newRect.right < rect.left) {
                newRect.right = rect.left;
            }
            newRect.top = rect.top;
            newRect.bottom = rect.bottom;
        }
        return newRect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
