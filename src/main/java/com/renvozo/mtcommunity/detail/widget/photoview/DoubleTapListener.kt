package com.renvozo.mtcommunity.detail.widget.photoview

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * The attacher's taps: a confirmed single tap goes to its photo-tap listener (as a fraction of the
 * shown picture when it lands on it, else as a tap outside it) and to its view-tap listener (in
 * view pixels); a double tap zooms to the middle scale, or back to the minimum once zoomed in.
 */
open class DoubleTapListener(private val attacher: PhotoViewAttacher) : GestureDetector.OnDoubleTapListener {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val imageView = attacher.getImageView() ?: return false
        val photoTapListener = attacher.photoTapListener
        if (photoTapListener != null) {
            val rect = attacher.getDisplayRect()
            if (rect != null && rect.contains(e.x, e.y)) {
                photoTapListener.onPhotoTap(imageView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
                return true
            }
            (photoTapListener as? PhotoViewAttacher.OnPhotoTapListener)?.onOutsidePhotoTap()
        }
        attacher.viewTapListener?.onViewTap(imageView, e.x, e.y)
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val target = if (attacher.getScale() < attacher.midScale) attacher.midScale else attacher.minScale
        attacher.setScale(target, e.x, e.y, true)
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean = false
}
