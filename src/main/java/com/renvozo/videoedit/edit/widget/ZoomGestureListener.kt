/*
 * Turns pinch gestures into timeline zoom on a ZoomFrameLayout and reports the start and end of
 * each scale to it.
 */
package com.renvozo.videoedit.edit.widget

import android.view.ScaleGestureDetector

class ZoomGestureListener(private val zoomLayout: ZoomFrameLayout) :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // The scale factor is applied squared, so a factor of 1.1 multiplies pxPerMs by 1.21. With
        // no timeline value, the event is consumed and nothing changes.
        zoomLayout.setTimeLineValue((zoomLayout.timeLineValue ?: return true).pxPerMs * detector.scaleFactor * detector.scaleFactor)
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        zoomLayout.scaleListener?.onScaleBegin(detector)
        return super.onScaleBegin(detector)
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
        zoomLayout.setLastScaleEventTime(detector.eventTime)
    }
}
