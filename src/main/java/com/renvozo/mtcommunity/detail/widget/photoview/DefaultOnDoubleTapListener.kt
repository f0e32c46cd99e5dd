package com.renvozo.mtcommunity.detail.widget.photoview

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * The attacher's taps: a single tap goes to its photo-tap listener (as fractions of the displayed
 * photo, or as a tap outside it) and to its view-tap listener; a double tap zooms to midScale
 * around the tap, or back to minScale once zoomed that far.
 */
open class DefaultOnDoubleTapListener(private var photoViewAttacher: PhotoViewAttacher?) :
    GestureDetector.OnDoubleTapListener {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val attacher = photoViewAttacher ?: return false
        val imageView = attacher.getImageView() ?: return false
        val photoTapListener = attacher.photoTapListener
        if (photoTapListener != null) {
            val rect = attacher.getDisplayRect()
            if (rect != null) {
                if (rect.contains(e.x, e.y)) {
                    val x = (e.x - rect.left) / rect.width()
                    val y = (e.y - rect.top) / rect.height()
                    photoTapListener.onPhotoTap(imageView, x, y)
                    return true
                }
                photoTapListener.onOutsidePhotoTap()
            }
        }
        attacher.viewTapListener?.onViewTap(imageView, e.x, e.y)
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val attacher = photoViewAttacher ?: return false
        if (attacher.getScale() < attacher.midScale) {
            attacher.setScale(attacher.midScale, e.x, e.y, true)
        } else {
            attacher.setScale(attacher.minScale, e.x, e.y, true)
        }
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }
}
