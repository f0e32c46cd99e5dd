/*
 * Decides which child of the text-picture layout a touch lands on for dragging. The text container
 * is hit-tested in its own unrotated, unscaled frame, and when blocks are shown only the visible
 * text bounds count. The background is tested by its plain bounds, and no other child is ever
 * picked.
 */
package com.renvozo.app.text.pic.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

class TextPictureDragHelper extends CacheConfig {
    final TextPictureLayout layout;

    TextPictureDragHelper(TextPictureLayout layout, Context context, ViewGroup forParent, VideoPhotoCompressorCompanion cb) {
        super(context, forParent, cb);
        this.layout = layout;
    }

    /**
     * Returns the angle of the vector (k, b) in radians, like Math.atan2(b, k). atan gives the
     * first or fourth quadrant, and a negative k moves the result by pi. Example: k = -1, b = 1
     * gives atan(-1) = -pi/4, then adding pi gives 3pi/4.
     */
    private double computeAngle(double k, double b) {
        double angle;
        if (k == 0.0d) {
            angle = b > 0.0d ? 1.5707963267948966d : -1.5707963267948966d;
        } else if (b == 0.0d) {
            angle = k > 0.0d ? 0.0d : 3.141592653589793d;
        } else {
            angle = Math.atan((1.0d * b) / k);
            if (angle < 0.0d) {
                if (k < 0.0d) {
                    angle += 3.141592653589793d;
                }
            } else if (k < 0.0d) {
                angle -= 3.141592653589793d;
            }
        }
        return angle;
    }

    private boolean isPointInView(View child, double x, double y) {
        return child != null
                && child.getVisibility() == View.VISIBLE
                && x >= child.getLeft()
                && x <= child.getRight()
                && y >= child.getTop()
                && y <= child.getBottom();
    }

    @Nullable
    @Override
    public View findTopChildUnder(int x, int y) {
        // Walks the children from the topmost down, so the text container wins over the background
        // beneath it.
        for (int childIndex = layout.getChildCount() - 1; childIndex >= 0; childIndex--) {
            View candidate = layout.getChildAt(childIndex);
            if (candidate == layout.textContainer) {
                int centerX = layout.textContainer.getLeft() + (int) layout.textContainer.getPivotX();
                int centerY = layout.textContainer.getTop() + (int) layout.textContainer.getPivotY();
                double dx = x - centerX;
                double dy = y - centerY;
                double distance = Math.hypot(dx, dy);
                // Rotates the offset from the pivot back by the view's rotation and then undoes
                // the scale. Example: pivot (500, 800), touch (600, 800), rotation 90, scale 2
                // gives distance 100 and shift -pi/2, so the offset becomes (0, -100) and the
                // point becomes (500, 750).
                double shift = computeAngle(dx, dy) - candidate.getRotation() * 3.141592653589793d / 180.0d;
                long rndA = Math.round(Math.cos(shift) * distance);
                long rndB = Math.round(distance * Math.sin(shift));
                double translatedX = rndA / candidate.getScaleX() + centerX;
                double translatedY = rndB / candidate.getScaleX() + centerY;
                if (candidate == layout.textContainer && layout.blockContainer.getVisibility() == View.VISIBLE && layout.textBounds != null) {
                    Rect textBounds = new Rect(layout.textBounds);
                    textBounds.offset(layout.blockContainer.getLeft(), layout.blockContainer.getTop());
                    textBounds.offset(layout.textContainer.getLeft(), layout.textContainer.getTop());
                    if (translatedX >= textBounds.left && translatedX <= textBounds.right && translatedY >= textBounds.top && translatedY <= textBounds.bottom) {
                        return candidate;
                    }
                } else if (isPointInView(candidate, translatedX, translatedY)) {
                    return candidate;
                }
            } else if ((candidate == layout.backgroundView) && isPointInView(candidate, x, y)) {
                return candidate;
            }
        }
        return null;
    }

}
