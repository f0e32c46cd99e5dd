/*
 * Adds pinch zoom, drag, fling and tap handling to an ImageView by forcing its scale type to
 * MATRIX and setting its imageMatrix itself. The matrix shown is drawMatrix, which is baseMatrix
 * (the fit chosen by scaleType, recomputed on layout and drawable changes) followed by suppMatrix
 * (the user's zoom, pan and rotation). Touch events go from onTouch to the library's scale/drag
 * detector, which calls back onDrag, onScale and onFling, and then to a platform GestureDetector
 * for double taps, long presses and single-finger flings. After each suppMatrix change,
 * checkMatrixBounds pulls the image back into the view and records which horizontal edge is
 * reached, and onDrag uses that edge to decide whether the parent may take the touch. The
 * ImageView is held weakly, and ScaleRunnable and FlingRunnable animate by posting themselves back
 * onto it frame by frame.
 */
package com.renvozo.mtcommunity.detail.widget.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView
import androidx.core.view.MotionEventCompat
import uk.co.senab.photoview.Compat
import uk.co.senab.photoview.IPhotoView
import uk.co.senab.photoview.PhotoViewAttacher as LibraryAttacher
import uk.co.senab.photoview.gestures.GestureDetector as ScaleDragDetector
import uk.co.senab.photoview.gestures.OnGestureListener
import uk.co.senab.photoview.gestures.VersionedGestureDetector
import uk.co.senab.photoview.log.LogManager
import uk.co.senab.photoview.scrollerproxy.ScrollerProxy
import java.lang.ref.WeakReference

class PhotoViewAttacher @JvmOverloads constructor(
    imageView: ImageView,
    zoomable: Boolean = true
) : View.OnTouchListener,
    OnGestureListener,
    ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        private const val TAG = "PhotoViewAttacher"

        /**
         * Read once when the class loads, from the Android log level for TAG; it only gates the
         * verbose gesture logging.
         */
        private val DEBUG = Log.isLoggable(TAG, Log.DEBUG)

        private val DEFAULT_INTERPOLATOR: Interpolator = AccelerateDecelerateInterpolator()

        /**
         * Values of horizontalScrollEdge: EDGE_NONE means the image overflows on both sides,
         * EDGE_LEFT or EDGE_RIGHT means that edge is reached, and EDGE_BOTH means the image is no
         * wider than the view.
         */
        private const val EDGE_NONE = -1

        private const val EDGE_LEFT = 0

        private const val EDGE_RIGHT = 1

        private const val EDGE_BOTH = 2

        // Flings are only passed on for gestures with at most this many pointers
        private var maxPointerCount = 1

        /**
         * An ImageView uses imageMatrix only in MATRIX mode. An IPhotoView is left as it is.
         */
        private fun setupImageView(view: ImageView?) {
            if (view != null && view !is IPhotoView && ImageView.ScaleType.MATRIX != view.scaleType) {
                view.scaleType = ImageView.ScaleType.MATRIX
            }
        }

        /**
         * onTouch uses this check to leave touches unhandled while there is nothing to zoom.
         */
        private fun hasDrawable(view: ImageView?): Boolean {
            return view != null && view.drawable != null
        }
    }

    /**
     * While false, onTouch handles no events and applyZoomable drops any zoom and pan.
     */
    private var zoomEnabled: Boolean = false

    /**
     * Set by onTouch after each event to true when the detector neither was nor is scaling or
     * dragging. onDrag runs inside that detector call, so it reads the value left by the previous
     * event.
     */
    private var touchIdle = false

    /**
     * Receives the mapped display rect each time setImageViewMatrix applies a matrix; cleanup sets
     * it to null.
     */
    private var matrixChangeListener: LibraryAttacher.OnMatrixChangedListener? = null

    /**
     * Readable from outside but only set through setOnPhotoTapListener; cleanup sets it to null.
     */
    var photoTapListener: LibraryAttacher.OnPhotoTapListener? = null
        private set

    var viewTapListener: LibraryAttacher.OnViewTapListener? = null
        private set

    private var scaleChangeListener: LibraryAttacher.OnScaleChangeListener? = null

    private var singleFlingListener: OnSingleFlingListener? = null

    private var longClickListener: View.OnLongClickListener? = null

    /**
     * View bounds recorded when onGlobalLayout last rebuilt baseMatrix in zoomable mode; onDrag
     * uses lastBottom - lastTop as the view height.
     */
    private var lastTop: Int = 0
    private var lastRight: Int = 0
    private var lastBottom: Int = 0
    private var lastLeft: Int = 0

    /**
     * The fling in progress, if any; it is cancelled on ACTION_DOWN and in cleanup.
     */
    private var flingRunnable: FlingRunnable? = null

    /**
     * Length of an animated zoom in milliseconds, used by ScaleRunnable.
     */
    val zoomDuration = 200

    /**
     * Scale bounds apply to suppMatrix only, so 1.0 means the image exactly as baseMatrix fits it.
     */
    val minScale = 1.0f

    val midScale = 1.75f

    /**
     * Upper bound checked by setScale and onScale; setMaximumScale can change it without comparing
     * it to midScale.
     */
    private var maxScale = 3.toFloat()

    private var allowParentInterceptOnEdge = true

    /**
     * Created on first use, which is in init unless the view is in edit mode. It handles long
     * presses and single-finger flings; double taps go to the listener installed in init or by
     * setOnDoubleTapListener.
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Returns false, leaving the fling unconsumed, when no listener is set, when
                // zoomed in (for example scale 1.5), or when either event has more pointers than
                // maxPointerCount.
                return if (singleFlingListener == null) {
                    false
                } else {
                    if (getScale() > 1f) {
                        return false
                    }
                    if (MotionEventCompat.getPointerCount(e1) > maxPointerCount
                        || MotionEventCompat.getPointerCount(e2) > maxPointerCount
                    ) {
                        false
                    } else singleFlingListener?.onFling(
                        e1,
                        e2,
                        velocityX,
                        velocityY
                    ) ?: false
                }
            }

            override fun onLongPress(e: MotionEvent) {
                // The listener's return value is ignored, and the ImageView is passed as the
                // clicked view.
                longClickListener?.onLongClick(imageView)
            }
        })
    }

    /**
     * The library picks a detector for the platform version and calls back onDrag, onScale and
     * onFling on this object.
     */
    private val scaleDragDetector: ScaleDragDetector by lazy {
        VersionedGestureDetector.newInstance(imageView.context, this@PhotoViewAttacher)
    }

    // These are set so we don't keep allocating them on the heap
    private val baseMatrix = Matrix()

    /**
     * Output of getDrawMatrix; each call overwrites and returns this same instance.
     */
    private val drawMatrix = Matrix()
    /**
     * Holds the user's zoom, pan and rotation, applied in view coordinates after baseMatrix;
     * getScale reads its scale from here.
     */
    private val suppMatrix = Matrix()
    /**
     * getDisplayRectForMatrix returns this same instance, so a rect a caller holds changes on the
     * next call.
     */
    private val displayRect = RectF()
    /**
     * Scratch array filled by getMatrixValue.
     */
    private val matrixValues = FloatArray(9)

    /**
     * Written only by checkMatrixBounds and read by onDrag.
     */
    private var horizontalScrollEdge = EDGE_BOTH
    /**
     * Only the FIT_CENTER branch for very tall images writes this; the other branches leave the
     * earlier value in place.
     */
    private var fitScale = 1f

    /**
     * The fit used to build baseMatrix; the ImageView's own scale type is forced to MATRIX, so the
     * intended fit is kept here.
     */
    private var scaleType = ImageView.ScaleType.FIT_CENTER

    /**
     * Weak so the attacher does not keep the view alive; cleanup sets it to null, which
     * getImageView treats as a view that is gone.
     */
    private var imageViewRef: WeakReference<ImageView>? = null

    /**
     * Put back into suppMatrix on each resetMatrix; in updateBaseMatrix an odd number of quarter
     * turns swaps the drawable's width and height.
     */
    private var rotationDegrees: Float = 0.toFloat()

    /**
     * The weak reference is stored first, because setZoomable reaches the view through
     * getImageView. setupImageView must run before setZoomable, since applying a matrix throws
     * unless the scale type is MATRIX.
     */
    init {
        imageViewRef = WeakReference(imageView)

        imageView.isDrawingCacheEnabled = true

        imageView.setOnTouchListener(this)

        imageView.viewTreeObserver?.addOnGlobalLayoutListener(this)

        setupImageView(imageView)

        // In edit mode, as in a layout preview, no gesture or zoom set-up is done.
        if (!imageView.isInEditMode) {

            gestureDetector.setOnDoubleTapListener(DoubleTapListener(this))

            rotationDegrees = 0f

            setZoomable(zoomable)
        }
    }

    /** The library's photo tap, also told of a tap beside the picture. */
    interface OnPhotoTapListener : LibraryAttacher.OnPhotoTapListener {
        fun onOutsidePhotoTap()
    }

    /** Told of a fling of one finger while the picture is not zoomed in. */
    interface OnSingleFlingListener {
        fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
    }

    /**
     * Copies all nine values into the shared array and returns one; whichValue is one of the
     * Matrix.M* index constants.
     */
    private fun getMatrixValue(matrix: Matrix, whichValue: Int): Float {
        matrix.getValues(matrixValues)
        return matrixValues[whichValue]
    }

    /**
     * Drops zoom and pan but keeps rotationDegrees. checkMatrixBounds runs after the matrix is
     * applied, so its correcting translation stays in suppMatrix and shows with the next apply.
     */
    private fun resetMatrix() {
        suppMatrix.reset()
        postRotate(rotationDegrees)
        setImageViewMatrix(getDrawMatrix())
        checkMatrixBounds()
    }

    /**
     * checkScaleType runs first, so a view whose scale type was changed throws before any matrix
     * is set.
     */
    private fun setImageViewMatrix(matrix: Matrix) {
        val imageView = getImageView() ?: return
        checkScaleType()
        imageView.imageMatrix = matrix

        // Call MatrixChangedListener if needed
        if (null != matrixChangeListener) {
            val displayRect = getDisplayRectForMatrix(matrix)
            if (null != displayRect) {
                matrixChangeListener?.onMatrixChanged(displayRect)
            }
        }
    }

    /**
     * Rebuilds the fit from the padded view size and the drawable's intrinsic size, then calls
     * resetMatrix, so any user zoom and pan are lost. It returns early when the view or the
     * drawable is missing.
     */
    private fun updateBaseMatrix(drawable: Drawable?) {
        val imageView = getImageView()
        if (null == imageView || null == drawable) {
            return
        }

        val viewWidth = getImageViewWidth(imageView).toFloat()
        val viewHeight = getImageViewHeight(imageView).toFloat()
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight

        baseMatrix.reset()

        // For example, a 1080x1920 view and a 540x960 drawable give widthScale = heightScale = 2.
        val widthScale = viewWidth / drawableWidth
        val heightScale = viewHeight / drawableHeight

        // CENTER does no scaling and only centres: a 2000 px wide drawable in a 1000 px view is
        // moved by -500.
        if (scaleType == ImageView.ScaleType.CENTER) {
            baseMatrix.postTranslate(
                (viewWidth - drawableWidth) / 2F,
                (viewHeight - drawableHeight) / 2F
            )

        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // Takes the larger scale so the image covers both axes: a 1000x1000 view and a 500x250
            // drawable give scales 2 and 4, so 4, an image of 2000x1000 and a shift of (-500, 0).
            val scale = Math.max(widthScale, heightScale)
            baseMatrix.postScale(scale, scale)
            baseMatrix.postTranslate(
                (viewWidth - drawableWidth * scale) / 2F,
                (viewHeight - drawableHeight * scale) / 2F
            )

        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // Takes the smaller scale, capped at 1, so the image fits and is never enlarged.
            val scale = Math.min(1.0f, Math.min(widthScale, heightScale))
            baseMatrix.postScale(scale, scale)
            baseMatrix.postTranslate(
                (viewWidth - drawableWidth * scale) / 2F,
                (viewHeight - drawableHeight * scale) / 2F
            )

        } else {
            var mTempSrc = RectF(0f, 0f, drawableWidth.toFloat(), drawableHeight.toFloat())
            var mTempDst = RectF(0f, 0f, viewWidth, viewHeight)
            // rotationDegrees is truncated to Int, so 90 or 270 swaps the source size and 180 does
            // not.
            if (rotationDegrees.toInt() % 180 != 0) {
                mTempSrc = RectF(0f, 0f, drawableHeight.toFloat(), drawableWidth.toFloat())
            }

            when (scaleType) {
                ImageView.ScaleType.FIT_START -> baseMatrix.setRectToRect(
                    mTempSrc,
                    mTempDst,
                    Matrix.ScaleToFit.START
                )
                ImageView.ScaleType.FIT_END -> baseMatrix.setRectToRect(
                    mTempSrc,
                    mTempDst,
                    Matrix.ScaleToFit.END
                )
                ImageView.ScaleType.FIT_CENTER -> {
                    // Images narrower than 9:32 are fitted to the view width and allowed to run
                    // past its bottom. For example, 900x4000 in 1080x1920 gives widthScale 1.2, a
                    // target of 1080x4800 and fitScale 4800 / 1920 = 2.5.
                    if (drawableWidth * 1f / drawableHeight < 9 * 1f / 32) {
                        mTempDst = RectF(
                            0f,
                            0f,
                            viewWidth,
                            widthScale * drawableHeight
                        )
                        fitScale = mTempDst.height() / viewHeight

                        if (fitScale < 1f) {
                            fitScale = 1f
                        }
                    }
                    // Without rotation, the tall-image target has the image's own aspect ratio, so
                    // CENTER scales by widthScale and fills the width exactly.
                    baseMatrix.setRectToRect(
                        mTempSrc,
                        mTempDst,
                        Matrix.ScaleToFit.CENTER
                    )
                }
                ImageView.ScaleType.FIT_XY -> baseMatrix.setRectToRect(
                    mTempSrc,
                    mTempDst,
                    Matrix.ScaleToFit.FILL
                )
                else -> {}
            }
        }

        resetMatrix()
    }

    fun setOnLongClickListener(listener: View.OnLongClickListener?) {
        longClickListener = listener
    }

    fun setOnScaleChangeListener(onScaleChangeListener: LibraryAttacher.OnScaleChangeListener?) {
        scaleChangeListener = onScaleChangeListener
    }

    fun setOnViewTapListener(viewTapListener: LibraryAttacher.OnViewTapListener?) {
        this.viewTapListener = viewTapListener
    }

    fun setOnPhotoTapListener(photoTapListener: LibraryAttacher.OnPhotoTapListener?) {
        this.photoTapListener = photoTapListener
    }

    /**
     * The current scale is not clamped to the new maximum; only later setScale and onScale calls
     * see it.
     */
    fun setMaximumScale(maximumScale: Float) {
        maxScale = maximumScale
    }

    /** Replaces the double-tap handling; null puts back the default one. */
    fun setOnDoubleTapListener(listener: GestureDetector.OnDoubleTapListener?) {
        gestureDetector.setOnDoubleTapListener(listener ?: DoubleTapListener(this))
    }

    /**
     * The scroller is forced to finish, so an already posted FlingRunnable returns at its next
     * run.
     */
    private fun cancelFling() {
        if (flingRunnable != null) {
            flingRunnable!!.cancelFling()
            flingRunnable = null
        }
    }

    /**
     * Helper method that simply checks the Matrix, and then displays the result
     */
    private fun checkAndApplyMatrix() {
        // checkMatrixBounds returns false only when there is no view or no drawable, and then
        // nothing is applied.
        if (checkMatrixBounds()) {
            setImageViewMatrix(getDrawMatrix())
        }
    }

    private fun checkScaleType() {
        val imageView = getImageView() ?: return

        // Throws if the scale type left MATRIX after attaching, unless the view is an IPhotoView.
        if (imageView !is IPhotoView && ImageView.ScaleType.MATRIX != imageView.scaleType) {
            throw IllegalStateException("The ImageView's ScaleType has been changed since attaching a PhotoViewAttacher")
        }
    }

    /**
     * Adds a translation to suppMatrix: on an axis where the image is smaller than the view it is
     * centred, or pinned to the start or end for FIT_START and FIT_END; on a larger axis any gap
     * at an edge is closed. For example, view height 1000 and rect height 800 at top 50 give
     * deltaY = 100 - 50 = 50, while rect height 1500 at top 20 gives -20. It returns true even
     * when no shift is needed.
     */
    private fun checkMatrixBounds(): Boolean {
        val imageView = getImageView() ?: return false

        val rect = getDisplayRectForMatrix(getDrawMatrix()) ?: return false

        val height = rect.height()
        val width = rect.width()
        var deltaX = 0f
        var deltaY = 0f

        val viewHeight = getImageViewHeight(imageView)
        if (height <= viewHeight) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> deltaY = -rect.top
                ImageView.ScaleType.FIT_END -> deltaY = viewHeight - height - rect.top
                else -> deltaY = (viewHeight - height) / 2 - rect.top
            }
        } else if (rect.top > 0) {
            deltaY = -rect.top
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom
        }

        val viewWidth = getImageViewWidth(imageView)
        if (width <= viewWidth) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> deltaX = -rect.left
                ImageView.ScaleType.FIT_END -> deltaX = viewWidth - width - rect.left
                else -> deltaX = (viewWidth - width) / 2 - rect.left
            }
            // The horizontal branch also records which edge is reached, and onDrag uses it to
            // decide whether the parent may scroll.
            horizontalScrollEdge = EDGE_BOTH
        } else if (rect.left > 0) {
            horizontalScrollEdge = EDGE_LEFT
            deltaX = -rect.left
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right
            horizontalScrollEdge = EDGE_RIGHT
        } else {
            horizontalScrollEdge = EDGE_NONE
        }

        // Finally actually translate the matrix
        suppMatrix.postTranslate(deltaX, deltaY)
        return true
    }

    /**
     * Clean-up the resources attached to this object once the ImageView no longer exists.
     */
    fun cleanup() {
        // A second call returns here, so cleanup can run any number of times.
        if (null == imageViewRef) {
            return  // cleanup already done
        }

        // If the view has already been collected, only the fields below are cleared.
        val imageView = imageViewRef!!.get()

        if (null != imageView) {
            // Remove this as a global layout listener
            val observer = imageView.viewTreeObserver
            if (null != observer && observer.isAlive) {
                observer.removeGlobalOnLayoutListener(this)
            }

            // Remove the listeners
            imageView.setOnTouchListener(null)

            // Cancel any fling
            cancelFling()
        }


        // In edit mode this is the first use of the lazy detector, so it is created here.
        gestureDetector.setOnDoubleTapListener(null)

        // Clear listeners too
        matrixChangeListener = null
        photoTapListener = null
        viewTapListener = null

        // Finally, clear ImageView
        imageViewRef = null
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix into the shared displayRect; it
     * returns null when the view or the drawable is missing.
     */
    private fun getDisplayRectForMatrix(matrix: Matrix): RectF? {
        val imageView = getImageView()
        if (null != imageView) {
            val imgDrawable = imageView.drawable
            if (null != imgDrawable) {
                displayRect.set(
                        0f,
                        0f,
                        imgDrawable.intrinsicWidth.toFloat(),
                        imgDrawable.intrinsicHeight.toFloat()
                )

                matrix.mapRect(displayRect)
                return displayRect
            }
        }

        return null
    }

    /**
     * Content size inside padding; 0 when there is no view.
     */
    private fun getImageViewHeight(imageView: ImageView?): Int {
        return if (imageView == null) 0 else imageView.height - imageView.paddingTop - imageView.paddingBottom
    }

    private fun getImageViewWidth(imageView: ImageView?): Int {
        return if (imageView == null) 0 else imageView.width - imageView.paddingLeft - imageView.paddingRight
    }

    /**
     * @return The current scale level
     */
    fun getScale(): Float {

        // sqrt(scaleX² + skewY²) is the scale of the first matrix column, so it holds under
        // rotation: at 90° and scale 2, MSCALE_X is 0 and MSKEW_Y is 2, giving 2.
        return Math.sqrt(
            (Math.pow(
                getMatrixValue(suppMatrix, Matrix.MSCALE_X)
                    .toDouble(), 2.0
            ).toFloat()
                + Math.pow(getMatrixValue(suppMatrix, Matrix.MSKEW_Y).toDouble(), 2.0).toFloat()).toDouble()
        ).toFloat()
    }

    /**
     * A scale outside minScale..maxScale is logged and ignored. The direct path replaces
     * suppMatrix, dropping pan and rotation; the animated path steps through onScale, which keeps
     * them.
     */
    fun setScale(scale: Float, focalX: Float, focalY: Float, animate: Boolean) {
        val imageView = getImageView()

        if (null != imageView) {
            if (scale < minScale || scale > maxScale) {
                LogManager.getLogger().i(TAG, "Scale must be within the range of minScale and maxScale")
                return
            }

            if (animate) {
                imageView.post(ScaleRunnable(getScale(), scale, focalX, focalY))
            } else {
                suppMatrix.setScale(scale, scale, focalX, focalY)
                checkAndApplyMatrix()

            }
        }
    }

    /** Scales around the centre of the view. */
    fun setScale(scale: Float, animate: Boolean) {
        val imageView = getImageView() ?: return
        setScale(scale, (imageView.right / 2).toFloat(), (imageView.bottom / 2).toFloat(), animate)
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomEnabled = zoomable
        applyZoomable()
    }

    /**
     * When disabled, resets zoom and pan but keeps baseMatrix; when enabled, forces MATRIX again
     * and rebuilds the fit, which also resets the zoom.
     */
    fun applyZoomable() {
        val imageView = getImageView()

        if (null != imageView) {
            if (!zoomEnabled) {
                resetMatrix()
            } else {
                setupImageView(imageView)
                updateBaseMatrix(imageView.drawable)
            }
        }
    }

    /**
     * Adds to the rotation already in suppMatrix. rotationDegrees is not changed here, so a later
     * resetMatrix drops this rotation.
     */
    fun postRotate(degrees: Float) {
        suppMatrix.postRotate(degrees % 360)
        checkAndApplyMatrix()
    }

    /**
     * Called by the scale/drag detector; dx and dy are pixel deltas since the last move and pan
     * suppMatrix before bounds are checked.
     */
    override fun onDrag(dx: Float, dy: Float) {
        if (scaleDragDetector.isScaling) {
            return  // Do not drag if we are already scaling
        }
        if (DEBUG) {
            LogManager.getLogger()
                .d(TAG, String.format("onDrag: dx: %.2f. dy: %.2f", dx, dy))
        }

        val imageView = getImageView()

        suppMatrix.postTranslate(dx, dy)
        checkAndApplyMatrix()

        /**
         * Here we decide whether to let the ImageView's parent to start taking over the touch event.
         *
         *
         * First we check whether this function is enabled. We never want the parent to take over if we're scaling. We then
         * check the edge we're on, and the direction of the scroll (i.e. if we're pulling against the edge,
         * aka 'overscrolling', let the parent take over).
         */
        val parent = imageView?.parent
        // The parent may intercept only when the image is at the edge the drag pulls against and
        // the image fits the recorded height, the drag pulls down at the top (top 0, dy 0.5 gives
        // |-0.5| < 1), or the drag is mainly horizontal (dx 15, dy 4).
        if (allowParentInterceptOnEdge && !scaleDragDetector.isScaling && !touchIdle) {
            if (horizontalScrollEdge == EDGE_BOTH
                    || horizontalScrollEdge == EDGE_LEFT && dx >= 1f
                    || horizontalScrollEdge == EDGE_RIGHT && dx <= -1f
            ) {
                /*
                 * the image fits the layout height, it is pulled down at its top,
                 * or the drag is mainly horizontal
                 * */
                if (displayRect.height() <= lastBottom - lastTop || dy >= 0 && Math.abs(
                                displayRect.top - dy
                        ) < 1f || Math.abs(dx) > 10 && Math.abs(dx) > Math.abs(dy)
                ) {
                    if (parent != null) {
                        // Allow the parent to take over
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        } else {
            // Reached while scaling, while idle or when edge hand-off is off; the parent is kept
            // from taking the gesture.
            if (parent != null) {
                // Disallow the parent to intercept touch events, this is so we can pan beyond the edge.
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
    }

    override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
        if (DEBUG) {
            LogManager.getLogger().d(
                    TAG,
                    String.format("onScale: scale: %.2f. fX: %.2f. fY: %.2f", scaleFactor, focusX, focusY)
            )
        }

        // Zooming in is allowed only below maxScale and zooming out only above minScale; at 3 with
        // max 3, factor 1.1 is refused and 0.9 is applied. One step can pass a bound, for example
        // 2.9 × 1.2 = 3.48.
        if ((getScale() < maxScale || scaleFactor < 1f) && (getScale() > minScale || scaleFactor > 1f)) {
            if (null != scaleChangeListener) {
                scaleChangeListener!!.onScaleChange(scaleFactor, focusX, focusY)
            }
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            checkAndApplyMatrix()
        }
    }

    /**
     * Velocities are truncated to Int, and the new runnable replaces flingRunnable before it is
     * posted.
     */
    override fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float) {
        if (DEBUG) {
            LogManager.getLogger().d(
                    TAG,
                    "onFling. sX: " + startX + " sY: " + startY + " Vx: " + velocityX + " Vy: " + velocityY
            )
        }

        val imageView = getImageView()

        if (imageView != null) {
            flingRunnable = FlingRunnable(imageView.context)
            flingRunnable!!.fling(getImageViewWidth(imageView), getImageViewHeight(imageView), (velocityX).toInt(), (velocityY).toInt())
            imageView.post(flingRunnable)
        }
    }

    /**
     * In zoomable mode the fit is rebuilt, and the zoom reset, only when the view's bounds change;
     * otherwise it is rebuilt on every layout pass.
     */
    override fun onGlobalLayout() {
        val imageView = getImageView()
        if (null != imageView) {
            if (zoomEnabled) {
                val top = imageView.top
                val right = imageView.right
                val bottom = imageView.bottom
                val left = imageView.left

                if (top != lastTop || bottom != lastBottom || left != lastLeft || right != lastRight) {
                    // Update our base matrix, as the bounds have changed
                    updateBaseMatrix(imageView.drawable)
                    lastTop = top
                    lastRight = right
                    lastBottom = bottom
                    lastLeft = left
                }
            } else {
                updateBaseMatrix(imageView.drawable)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        var handled = false

        // When zoom is off or there is no drawable, nothing is handled and false is returned.
        if (zoomEnabled && hasDrawable(v as ImageView)) {
            val imageView = v as ImageView
            val parent = imageView.parent
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // First, disable the Parent from intercepting the touch
                    // event
                    if (null != parent) {
                        // Blocks the parent at the start of each gesture; onDrag may later hand
                        // the touch back.
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        LogManager.getLogger().i(
                                TAG,
                                "onTouch getParent() returned null"
                        )
                    }

                    // If we're flinging, and the user presses down, cancel
                    // fling
                    cancelFling()
                }

                // event.action is compared unmasked, so only these plain actions reach the cases
                // below.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // If the user has zoomed less than min scale, zoom back
                    // to min scale
                    if (getScale() < minScale) {
                        // The scale can drop below minScale through onScale (1.05 × 0.8 = 0.84);
                        // here it is animated back to minScale around the image's centre.
                        val rect = getDisplayRect()
                        if (null != rect) {
                            v.post(
                                    ScaleRunnable(
                                            getScale(),
                                            minScale,
                                            rect.centerX(),
                                            rect.centerY()
                                    )
                            )
                        }
                    }
                }
            }

            // Try the Scale/Drag detector
            val wasScaling = scaleDragDetector.isScaling

            val wasDragging = scaleDragDetector.isDragging

            // The scaling and dragging state is read before and after this call, so touchIdle is
            // true only if neither happened on either side of the event.
            handled = scaleDragDetector.onTouchEvent(event)

            val didntScale = !wasScaling && !scaleDragDetector.isScaling

            val didntDrag = !wasDragging && !scaleDragDetector.isDragging

            touchIdle = didntScale && didntDrag

            // Check to see if the user double tapped
            if (gestureDetector.onTouchEvent(event)) {
                handled = true
            }
        }

        return handled
    }

    /**
     * checkMatrixBounds adds its correction to suppMatrix without applying it to the view, so the
     * rect returned already includes that correction.
     */
    fun getDisplayRect(): RectF? {
        checkMatrixBounds()
        return getDisplayRectForMatrix(getDrawMatrix())
    }

    /**
     * baseMatrix comes first, so suppMatrix works on the fitted image in view coordinates.
     */
    fun getDrawMatrix(): Matrix {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        return drawMatrix
    }

    /**
     * As a side effect, a missing view triggers cleanup and a log line on every call.
     */
    fun getImageView(): ImageView? {
        var imageView: ImageView? = null

        if (null != imageViewRef) {
            imageView = imageViewRef!!.get()
        }

        if (null == imageView) {
            cleanup()
            LogManager.getLogger().i(TAG, "ImageView no longer exists. You should not use this PhotoViewAttacher any more.")
        }

        return imageView
    }

    /**
     * Each frame finds the absolute scale on the eased curve and passes its ratio to the current
     * scale into onScale, so the range check still applies. For example, from 1 to 1.75 at eased t
     * 0.5 the target is 1.375; from a current 1.2 the factor is 1.1458.
     */
    private inner class ScaleRunnable(private val startScale: Float, private val targetScale: Float, private val focalX: Float, private val focalY: Float) : Runnable {

        /**
         * Taken at construction, so time spent waiting in the post queue counts toward
         * zoomDuration.
         */
        private val startTime = System.currentTimeMillis()

        private val interpolation: Float
            get() {
                val t = 1f * (System.currentTimeMillis() - startTime) / zoomDuration
                val interpolatedRatio = Math.min(1f, t)
                return DEFAULT_INTERPOLATOR.getInterpolation(interpolatedRatio)
            }

        override fun run() {
            val imageView = getImageView() ?: return

            val t = interpolation
            val scale = startScale + (targetScale - startScale) * t
            val deltaScale = scale / getScale()

            onScale(deltaScale, focalX, focalY)

            // We haven't hit our target scale yet, so post ourselves again
            if (t < 1f) {
                // The last frame uses t = 1 and aims at the exact target scale; reposting stops
                // after it.
                Compat.postOnAnimation(imageView, this)
            }
        }
    }

    /**
     * The scroller tracks the image's scroll offset (-left, -top), and each frame moves suppMatrix
     * by the change in that offset.
     */
    private inner class FlingRunnable(context: Context) : Runnable {
        private val scroller: ScrollerProxy = ScrollerProxy.getScroller(context)

        private var currentX: Int = 0
        private var currentY: Int = 0

        fun cancelFling() {
            if (DEBUG) {
                LogManager.getLogger().d(TAG, "Cancel Fling")
            }
            scroller.forceFinished(true)
        }

        fun fling(viewWidth: Int, viewHeight: Int, velocityX: Int, velocityY: Int) {
            val rect = getDisplayRect() ?: return
            // For example, rect left -300, width 2000 and view width 1000 give startX 300 and an X
            // range of 0..1000.
            val startX = Math.round(-rect.left)
            val minX: Int
            val maxX: Int
            val minY: Int
            val maxY: Int

            if (viewWidth < rect.width()) {
                minX = 0
                maxX = Math.round(rect.width() - viewWidth)
            } else {
                // When the image fits on this axis, the range is pinned to the start, so the fling
                // cannot move it there.
                minX = startX
                maxX = startX
            }

            val startY = Math.round(-rect.top)
            if (viewHeight < rect.height()) {
                minY = 0
                maxY = Math.round(rect.height() - viewHeight)
            } else {
                minY = startY
                maxY = startY
            }

            currentX = startX
            currentY = startY

            if (DEBUG) {
                LogManager.getLogger().d(
                        TAG,
                        "fling. StartX:" + startX + " StartY:" + startY + " MaxX:" + maxX + " MaxY:" + maxY
                )
            }

            // If we actually can move, fling the scroller
            if (startX != maxX || startY != maxY) {
                scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0)
            }
        }

        override fun run() {
            if (scroller.isFinished) {
                return
            }

            val imageView = getImageView() ?: return

            if (scroller.computeScrollOffset()) {
                val newX = scroller.currX
                val newY = scroller.currY

                if (DEBUG) {
                    LogManager.getLogger().d(
                            TAG,
                            "fling run(). CurrentX:" + currentX + " CurrentY:" + currentY
                                    + " NewX:" + newX + " NewY:" + newY
                    )
                }

                // Offset minus new offset: as the scroll offset grows, the image moves left or up.
                suppMatrix.postTranslate((currentX - newX).toFloat(), (currentY - newY).toFloat())
                // Applied without checkMatrixBounds; the scroller's range keeps the image within
                // its edges.
                setImageViewMatrix(getDrawMatrix())

                currentX = newX
                currentY = newY

                // Post On animation
                Compat.postOnAnimation(imageView, this)
            }
        }
    }
}
