/*
 * Adds touch handling and drawing to the base view. A GestureDetector dims the watermark when it
 * is pressed, reports horizontal flings and single taps, and snaps to the fitted size on double
 * tap. onTouchEvent snapshots the matrix on each pointer down, runs two-finger zoom and pan
 * through handleTouchMove, and calls adjustBounds when a pinch ends. If the first finger is held
 * 200 ms without moving past the slop, a listener is told to show the bitmap, and it is told to
 * hide it once the gesture moves or ends. Touches are rejected while an animation runs.
 */
package com.renvozo.meitupic.modularembellish.filter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ui.BitmapUtils;

public class PictureNormalView extends PictureBaseView {
    /**
     * One shared instance, so removeCallbacks can cancel the pending post.
     */
    private DelayedShowTask delayedShowTask = new DelayedShowTask();
    private OnSingleTapListener singleTapListener;
    /**
     * True once the listener has been told to show; cancelDelayedShow reports false only in that
     * case.
     */
    private boolean delayedShown = false;
    private OnShowBitmapListener showBitmapListener = null;
    private GlorifyFlingView.FlingGestureListener flingListener = null;
    private boolean watermarkHidden = false;
    /**
     * Fixed listener with an empty handler; setOnClickListener always keeps this one.
     */
    private View.OnClickListener clickListener = view -> onClickHandler(view);

    public PictureNormalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(clickListener);
    }

    // GestureDetector is used to detect click and drags
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // Consumes the down only on the watermark, dimming it to half alpha until ACTION_UP
            // restores it; returning false lets onTouchEvent post the delayed show.
            if (containsPoint(event.getX(), event.getY())) {
                waterMarkerPaint.setAlpha(127);
                invalidate();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float X, float Y) {
            // Multi-finger gestures are pinches, not flings.
            if (e1.getPointerCount() >= 2 || e2.getPointerCount() >=2) {
                return false;
            }
            float moveX = e1.getX() - e2.getX();
            float moveY = e1.getY() - e2.getY();
            moveX = Math.abs(moveX);
            moveY = Math.abs(moveY);
            if (moveY > moveX) {
                return false;
            }
            // The horizontal move must reach four times touchSlop. A right-to-left swipe, e.g. x
            // 500 to 200, reports true; a left-to-right swipe reports false.
            if (moveX >= touchSlop * 4) {
                if ((e1.getX() - e2.getX()) < 0) {
                    if (flingListener != null) {
                        flingListener.onHorizontalFling(false);
                    }
                } else {
                    if (flingListener != null) {
                        flingListener.onHorizontalFling(true);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // scroll true forces adjustBounds to snap back to the fitted size around the view
            // center.
            adjustBounds(false, true, 0, false);
            invalidate();
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTap();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags are not panned here; only pinches move the image.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }
    });

    private static void onClickHandler(View v) {
    }

    /**
     * Removes any pending show and sends a hide only if a show was delivered.
     */
    private void cancelDelayedShow() {
        handler.removeCallbacks(delayedShowTask);
        if (showBitmapListener != null && delayedShown) {
            delayedShown = false;
            showBitmapListener.onShowBitmap(false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!BitmapUtils.isAvailable(bitmap)) {
            return;
        }
        updateFromMatrix();
        if (BitmapUtils.isAvailable(originalBitmap) && (!watermarkHidden)) {
            if (originalBitmap.getWidth() == bitmap.getWidth() && originalBitmap.getHeight() == bitmap.getHeight()) {
                drawWithAnimation(canvas, originalBitmap, originalPaint);
            }
        }
        if (watermarkHidden == true) {
            drawWithAnimation(canvas, bitmap, originalPaint);
        } else {
            drawWithAnimation(canvas, bitmap, bitmapPaint);
            drawWatermark(canvas, waterMarkerPaint);
        }
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a down means the view does not receive the rest of that gesture.
        if (animationActive) {
            if (showBitmapListener != null) {
                cancelDelayedShow();
            }
            return false;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        // The base View's click handling runs only over the watermark.
        if (containsPoint(event.getX(), event.getY())) {
            super.onTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot that handleTouchMove scales from.
                savedMatrix.set(bitmapMatrix);
                touchDownPoint.setOffset(event.getX(), event.getY());
                touchMode = touchDrag;
                if (showBitmapListener != null) {
                    startPoint.copyFrom(touchDownPoint);
                }
                if (!handled) {
                    // Posted only when the detector did not consume the down, i.e. not on the
                    // watermark.
                    handler.postDelayed(delayedShowTask, 200);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (showBitmapListener != null) {
                    cancelDelayedShow();
                }
                savedMatrix.set(bitmapMatrix);
                // Pinch baseline distance and pivot for handleTouchMove.
                pinchStartDistance = spacing(event);
                midPoint(pivot, event);
                touchMode = touchZoomPan;
                resetTouchState();
                break;
            case MotionEvent.ACTION_MOVE:
                if (showBitmapListener != null) {
                    currentPoint.setOffset(event.getX(), event.getY());
                }
                // small single-finger moves are not handled while a show-bitmap listener is set
                if (distance(startPoint, currentPoint) < touchSlop && showBitmapListener != null
                        && touchMode != touchZoom && touchMode != touchZoomPan) {
                    return false;
                }
                // Beyond the slop, or in a pinch, any pending or shown preview is cancelled.
                if (showBitmapListener != null) {
                    cancelDelayedShow();
                }
                handleTouchMove(event);
                postInvalidate();
                // Returns here, since the redraw has already been posted.
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchMode == touchZoomPan) {    // after zoom out might need to snap back into view
                    // scaleP true keeps the zoom at 1, so below scale 1 the image is only
                    // re-centered.
                    adjustBounds(false, false, 0, true);
                }
                // Lifting one of two fingers also ends the pinch, so the remaining finger does not
                // keep zooming.
                touchMode = touchNone;
                if (showBitmapListener != null) {
                    cancelDelayedShow();
                }
                waterMarkerPaint.setAlpha(255);
                break;
            default:
                break;
        }
        postInvalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The argument is ignored; the internal listener stays in place.
        super.setOnClickListener(clickListener);
    }

    public void setOnFlingGestureListener(GlorifyFlingView.FlingGestureListener l) {
        flingListener = l;
    }

    public void setOnShowBitmapListener(OnShowBitmapListener listener) {
        showBitmapListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    /**
     * The redraw requested inside setBitmap runs later, so it sees the new flag.
     */
    public void setBitmapAndWatermark(Bitmap bitmap, boolean fitScale, boolean watermarkHidden) {
        setBitmap(bitmap, fitScale);
        this.watermarkHidden = watermarkHidden;
    }

    /**
     * Runs 200 ms after a down that was not on the watermark, unless it was cancelled first.
     */
    class DelayedShowTask implements Runnable {
        @Override
        public void run() {
            if (showBitmapListener != null) {
                delayedShown = true;
                showBitmapListener.onShowBitmap(true);
            }
        }
    }

    public interface OnSingleTapListener {

        void onSingleTap();

    }

    public interface OnShowBitmapListener {
        void onShowBitmap(boolean show);
    }
}
