/*
 * Double-tap zoom toggle for a photo view. A double tap at or above the configured scale resets
 * the view to 1.0; any lower scale zooms to the configured scale. Both zooms centre on the tap
 * point and are animated. Single taps and double-tap events go to the parent listener unchanged.
 */
package com.renvozo.mtcommunity.detail;

import android.view.MotionEvent;

import com.renvozo.mtcommunity.detail.widget.photoview.DoubleTapListener;
import com.renvozo.mtcommunity.detail.widget.photoview.PhotoViewAttacher;

/**
 * PhotoView的双击缩放监听器
 */
public class DoubleTapZoomListener extends DoubleTapListener {
    private PhotoViewAttacher photoView;
    /**
     * Serves as both the threshold and the zoom target of a double tap, so any scale at or above
     * it counts as zoomed in.
     */
    private float minScale; //双击放大时使用的缩放比例

    public DoubleTapZoomListener(PhotoViewAttacher photoView, float minScale) {
        super(photoView);
        this.photoView = photoView;
        this.minScale = minScale;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // With no attacher the tap is not consumed, so other handlers still see it.
        if (photoView == null) {
            return false;
        }

        try {
            float x = e.getX();
            float y = e.getY();
            // Example with minScale 2.5: scale 1.0 zooms to 2.5 at (x, y), while scale 2.5 or 3.0
            // goes back to 1.0.
            float scale = photoView.getScale();
            if (scale >= minScale) {
                photoView.setScale(1.0F, x, y, true);
            } else if (scale < minScale) {
                photoView.setScale(minScale, x, y, true);
            } else {
                photoView.setScale(minScale, x, y, true);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The tap counts as consumed even when setScale throws, because the exception is only
        // printed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }
}
