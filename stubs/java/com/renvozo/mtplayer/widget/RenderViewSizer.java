/*
 * Stand-in for the maker's media player library (not served by any registry): the measuring
 * shared by its render views. Layout mode 0 fills the space given, 1 fits the video inside it
 * keeping its aspect, 2 covers the space keeping its aspect; a display size set by the app wins.
 */
package com.renvozo.mtplayer.widget;

import android.view.View;

final class RenderViewSizer {
    int videoWidth;
    int videoHeight;
    int sarNum = 1;
    int sarDen = 1;
    int rotation;
    int layoutMode;
    int displayWidth;
    int displayHeight;
    int measuredWidth;
    int measuredHeight;

    /** Fills measuredWidth/measuredHeight from the parent's measure specs. */
    void measure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        if (displayWidth > 0 && displayHeight > 0) {
            measuredWidth = displayWidth;
            measuredHeight = displayHeight;
            return;
        }
        measuredWidth = width;
        measuredHeight = height;
        if (layoutMode == 0 || videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float videoRatio = videoWidth * (sarDen == 0 ? 1f : (float) sarNum / sarDen) / videoHeight;
        if (rotation % 180 != 0) {
            videoRatio = 1f / videoRatio;
        }
        float viewRatio = (float) width / height;
        boolean widthBound = (layoutMode == 1) == (videoRatio > viewRatio);
        if (widthBound) {
            measuredHeight = Math.round(width / videoRatio);
        } else {
            measuredWidth = Math.round(height * videoRatio);
        }
    }
}
