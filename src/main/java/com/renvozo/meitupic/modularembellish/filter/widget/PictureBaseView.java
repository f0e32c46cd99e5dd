/*
 * Shows a bitmap through a transformation matrix, fits it to the view, and animates corrections
 * that pull it back into place. setBitmap and onSizeChanged call fitToView, which builds
 * bitmapMatrix from a fit scale and centering offsets. Touch moves from a subclass go to
 * handleTouchMove, which rewrites bitmapMatrix from savedMatrix and pivot. updateFromMatrix reads
 * the translation, scale, scaled size and centering offsets back out, and adjustBounds uses them
 * to choose startAnimation calls. startAnimation puts the final transform into bitmapMatrix at
 * once, and drawWithAnimation interpolates toward it from a snapshot until animDuration has
 * passed.
 */
package com.renvozo.meitupic.modularembellish.filter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvozo.framework.R;

import app.geometry2.FloatPoint;

import logging.Logger2;

import ui.BitmapUtils;

public class PictureBaseView extends View {
    private final String logTag = "PictureBaseView";
    /**
     * These touch modes can be used as switch case labels because each is a final int initialized
     * with a constant.
     */
    public final int touchNone = 0;
    public final int touchDrag = 1;
    public final int touchZoom = 2;
    public final int touchZoomPan = 3;
    /**
     * Top inset used by adjustBounds; the lower limit for the image's bottom edge is viewHeight -
     * heightDiff.
     */
    public int heightDiff;
    public int touchMode = touchNone;
    public FloatPoint touchDownPoint = new FloatPoint();
    public PointF pivot = new PointF();
    /**
     * Pointer distance at the last pinch step, and the divisor in handleTouchMove; the starting
     * value of 1 keeps that ratio finite before any pinch sets it.
     */
    public float pinchStartDistance = 1f;
    public int viewWidth;
    public int viewHeight;
    public int tapCount;
    /**
     * Bitmap size on screen at the current scale, refreshed by fitToView and updateFromMatrix.
     */
    public float scaledWidth;
    public float scaledHeight;
    /**
     * Screen position of the bitmap's top-left corner, read from the matrix translation by
     * updateFromMatrix.
     */
    public float transX;
    public float transY;
    public Handler handler = new Handler();
    /**
     * Pivot used when adjustBounds zooms back to the fitted size.
     */
    public PointF viewCenter = new PointF();
    // converts between image bitmap and screen bitmap scale
    public float fitScale;
    /**
     * Bitmap width on screen right after fitToView, used there to center horizontally.
     */
    public float fitWidth;
    /**
     * Set true after fitting or a snap-back, and cleared while a pinch changes the matrix.
     */
    public boolean dirty = false;
    /**
     * Chooses whether the snap-back zoom in adjustBounds is computed from the width or from the
     * height.
     */
    public boolean fitByWidth = true;
    public boolean fitDecoration = false;
    public FloatPoint currentPoint = new FloatPoint(0, 0);
    protected boolean touchEnabled = true;
    /**
     * Replaced in init by twice the platform touch slop.
     */
    public float touchSlop = 10;
    /**
     * Matrix before the animation starts; drawWithAnimation rebuilds animMatrix from it on every
     * frame.
     */
    public Matrix animStartMatrix = new Matrix();
    public Matrix animMatrix = new Matrix();
    /**
     * Left and top positions that would center the image; negative when the image is larger than
     * the view, e.g. view 1080, scaledWidth 1200 gives offsetX -60.
     */
    public float offsetX;
    public float offsetY;
    public boolean animating = false;      // true to actively animate
    public boolean animationActive = false;      // if the animation function is running
    public long doubleTapInterval = 300;
    /**
     * Cleared when fitToView has to raise maxScale to the fit scale.
     */
    public boolean allowMaxScaleUpdate = true;
    public FloatPoint firstTapPoint = new FloatPoint();
    /**
     * Field initializers run after the View constructor, so the resources are available here.
     */
    public float doubleClickDistance = getResources().getDimension(R.dimen.double_click_distance);
    public Paint originalPaint;
    public Bitmap originalBitmap;
    // bitmap to be displayed
    public Bitmap bitmap;
    // transformation matrix for bitmap
    public Matrix bitmapMatrix = new Matrix();
    // temporary matrix for pinch in-progress
    public Matrix savedMatrix = new Matrix();
    /**
     * Buffer reused by updateFromMatrix, which runs on every draw.
     */
    public float[] matrixValues = new float[9];
    public float currentScale = 1.0f;
    // allowed max scale
    public float maxScale = 50f;
    public FloatPoint startPoint = new FloatPoint(0, 0);
    /**
     * -1 means no tap is recorded; resetTouchState returns both tap times to this value.
     */
    public long lastTapTime = -1;
    public long pendingTapTime = -1;
    public FloatPoint secondTapPoint = new FloatPoint();
    protected Bitmap waterMarker = null;
    public Paint bitmapPaint;
    protected Paint waterMarkerPaint = null;
    private RectF unitRect = new RectF(0, 0, 1, 1);
    /**
     * Screen rectangle of the watermark, recomputed from baseRect on each draw and hit-tested by
     * containsPoint.
     */
    private RectF displayRect = null;
    /**
     * Watermark rectangle in bitmap coordinates, before bitmapMatrix is applied.
     */
    private RectF baseRect = null;
    private Rect waterMarkerSrcRect = null;
    /**
     * Multiplier applied to the paint alpha while the watermark is drawn.
     */
    private float waterMarkerAlpha = 1;
    /**
     * Animation speeds in pixels per millisecond; scaleSpeed is the scale change per millisecond,
     * and the value 1.0 means no scaling.
     */
    private float speedX;
    private float speedY;
    private float scaleSpeed;
    private long animStartTime = -1;
    public long animDuration = 300;
    /**
     * Runnable form of resetTouchState, for posting through handler.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            resetTouchState();
        }
    };

    public PictureBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Ends the animation and clears both animation matrices; bitmapMatrix already holds the final
     * transform, so it is left alone.
     */
    private void stopAnimation() {
        animating = false;
        animationActive = false;
        animMatrix.reset();
        animStartMatrix.reset();
        resetTouchState();
    }

    /**
     * True only when the watermark bitmap is usable and all three rectangles have been set.
     */
    private boolean hasWatermark() {
        return BitmapUtils.isAvailable(waterMarker)
                && baseRect != null
                && displayRect != null
                && waterMarkerSrcRect != null;
    }

    private void init() {
        // All three paints use filtering so scaled bitmaps are drawn smoothly.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        originalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        originalPaint.setFilterBitmap(true);
        waterMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waterMarkerPaint.setFilterBitmap(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop()*2;
    }

    /**
     * In touchDrag and touchNone the matrix is left unchanged, so one finger does not pan here;
     * only the two pinch modes change bitmapMatrix.
     */
    public void handleTouchMove(MotionEvent event) {
        if (event == null) {
            return;
        }

        if (!touchEnabled) return;
        switch (touchMode) {
            case touchDrag:
            case touchNone:
                break;
            case touchZoom:
                // A pinch cannot be a tap, so the tap tracking is cleared.
                resetTouchState();
                dirty = false;
                // The scale is relative to the pinch start and is applied to savedMatrix, so steps
                // don't compound: start 200 px, now 300 px gives 1.5.
                float scale = spacing(event) / pinchStartDistance;
                bitmapMatrix.set(savedMatrix);
                bitmapMatrix.postScale(scale, scale, pivot.x, pivot.y);
                break;
            case touchZoomPan:
                resetTouchState();
                dirty = false;
                float newDistance = spacing(event);
                // The factor is incremental because the baseline is moved after each step: 200 to
                // 220 px gives 1.1, then 220 becomes the next baseline.
                float factor = newDistance / pinchStartDistance;

                PointF newMidPoint = new PointF();
                midPoint(newMidPoint, event);
                float[] values = new float[9];
                bitmapMatrix.getValues(values);
                float curScale = values[Matrix.MSCALE_X];
                // Once the scale is at or below half of fitScale, further shrinking is ignored and
                // the image only pans; e.g. fitScale 0.4 and curScale 0.2 give a ratio of 0.5.
                if (curScale / fitScale <= 0.5 && factor < 1.0f) {
                    bitmapMatrix.postTranslate(newMidPoint.x - pivot.x, newMidPoint.y - pivot.y);
                } else {
                    // Pans by the midpoint's movement, then scales around the new midpoint so the
                    // content under the fingers stays in place.
                    bitmapMatrix.postTranslate(newMidPoint.x - pivot.x, newMidPoint.y - pivot.y);
                    bitmapMatrix.postScale(factor, factor, newMidPoint.x, newMidPoint.y);
                }

                // Moves the baseline and pivot forward for the next incremental step.
                pinchStartDistance = newDistance;
                pivot.set(newMidPoint);
                break;
            default:
                break;
        }
    }

    // check the bounds and adjust the position accordingly (snap back into bound)
    public void adjustBounds(boolean hideWatermark, boolean scroll, float sX, boolean scaleP) {
        // if scale is above max scale limit, scale back while sliding
        float zoom = 1.0f;
        // Above maxScale, translations and zoom are scaled down by this fraction, e.g.
        // currentScale 60 and maxScale 50 give about 0.833.
        float fraction = 1.0f;
        boolean zoomMore = false;
        if (currentScale >= maxScale) {
            fraction = maxScale / currentScale;
            zoomMore = true;
        }

        // A double tap passes scroll as true, which forces this snap back to the fitted size.
        if (currentScale < 1 || scroll) {
            // snap back to the fitted size around the view center
            if (fitByWidth) {
                if (scaledWidth > scaledHeight) {
                    // Scale
                    if (scaleP == false) {
                        // Zoom makes the scaled width fill the view, e.g. 1080 / 540 = 2. The
                        // offset is multiplied by zoom because scaling around the pivot also
                        // scales the image center's distance from it: center 400, pivot 540, zoom
                        // 2 moves the center to 260, and translating by 140 * 2 = 280 brings it to
                        // 540.
                        zoom = viewWidth / scaledWidth;
                    }
                    pivot.set(viewCenter);
                    startAnimation((pivot.x - (transX + scaledWidth / 2)) * zoom, (pivot.y - (transY + scaledHeight / 2)) * zoom, zoom);
                } else {
                    // When scaleP is true, as after a pinch, zoom stays 1 and the image is only
                    // re-centered.
                    if (scaleP == false) {
                        zoom = viewWidth / scaledWidth;
                    }
                    pivot.set(viewCenter);
                    startAnimation((pivot.x - (transX + scaledWidth / 2)) * zoom, (pivot.y - (transY + scaledHeight / 2)) * zoom, zoom);
                }
            } else {
                // Scale
                if (scaleP == false) {
                    zoom = viewHeight / scaledHeight;
                }
                pivot.set(viewCenter);
                startAnimation((pivot.x - (transX + scaledWidth / 2)) * zoom, (pivot.y - (transY + scaledHeight / 2)) * zoom, zoom);
            }
            dirty = true;
        } else {
            // Else-if chain: the two-edge corner cases come first so both axes are fixed in one
            // animation, and only the first match runs.
            if (offsetX <= 0 && offsetY <= 0) {
                // image covers the view in both directions: slide the uncovered edges back
                if (transX > 0 && transY > heightDiff) {
                    // Gaps on the left and at the top: e.g. transX 30, transY 80, heightDiff 50
                    // give an offset of (-30, -30) when fraction is 1.
                    startAnimation(-transX * fraction, -(transY - heightDiff) * fraction, fraction);
                    zoomMore = false;
                } else if (transX > 0 && transY + scaledHeight < viewHeight - heightDiff) {
                    startAnimation(-transX * fraction, -(transY + scaledHeight - (viewHeight - heightDiff)) * fraction, fraction);
                    zoomMore = false;
                } else if (transX + scaledWidth < viewWidth && transY > heightDiff) {
                    startAnimation(-(transX + scaledWidth - viewWidth) * fraction, -(transY - heightDiff) * fraction, fraction);
                    zoomMore = false;
                } else if (transX + scaledWidth < viewWidth && transY + scaledHeight < viewHeight - heightDiff) {
                    startAnimation(-(transX + scaledWidth - viewWidth) * fraction, -(transY + scaledHeight - (viewHeight - heightDiff)) * fraction, fraction);
                    zoomMore = false;
                } else if (transX > 0) {
                    // Slide to fill left edge
                    startAnimation(-transX * fraction, 0, fraction);
                    zoomMore = false;
                } else if (transX + scaledWidth < viewWidth) {
                    // Slide to fill right edge
                    startAnimation(-(transX + scaledWidth - viewWidth) * fraction, 0, fraction);
                    zoomMore = false;
                } else if (transY > heightDiff) {
                    // Slide to fill top edge
                    startAnimation(0, -(transY - heightDiff) * fraction, fraction);
                    zoomMore = false;
                } else if (transY + scaledHeight < viewHeight - heightDiff) {
                    // Slide to fill bottom edge
                    startAnimation(0, -(transY + scaledHeight - (viewHeight - heightDiff)) * fraction, fraction);
                    zoomMore = false;
                }
            }
            // These ifs are not chained, so more than one animation can start, and their changes
            // add up in bitmapMatrix.
            if (offsetX <= 0 && offsetY > 0) {
                // image shorter than the view: center vertically and fill the horizontal edges
                if (transY != offsetY && transX <= 0 && transX + scaledWidth >= viewWidth) {
                    // Moves the image vertically to offsetY, which centers it.
                    startAnimation(0, -(transY - offsetY) * fraction, fraction);
                    zoomMore = false;
                }
                if (transX > 0) {
                    // Fills the left gap and re-centers vertically in the same animation.
                    startAnimation(-transX * fraction, -(transY - offsetY) * fraction, fraction);
                    zoomMore = false;
                }
                if (transX + scaledWidth < viewWidth) {
                    // Slide to fill right edge
                    startAnimation(-(transX + scaledWidth - viewWidth) * fraction, -(transY - offsetY) * fraction, fraction);
                    zoomMore = false;
                }
            }
            if (offsetY <= 0 && offsetX > 0) {
                // image narrower than the view: center horizontally and fill the vertical edges
                if (transX != offsetX && transY <= 0 && transY + scaledHeight >= viewHeight) {
                    // Moves the image horizontally to offsetX, which centers it.
                    startAnimation(-(transX - offsetX) * fraction, 0, fraction);
                    zoomMore = false;
                }
                if (transY > heightDiff) {
                    startAnimation(-(transX - offsetX) * fraction, -transY * fraction, fraction);
                    zoomMore = false;
                }
                if (transY + scaledHeight < viewHeight - heightDiff) {
                    startAnimation(-(transX - offsetX) * fraction, -(transY + scaledHeight - viewHeight) * fraction, fraction);
                    zoomMore = false;
                }
            }

            // Still true only if no slide fired; the scale then animates back to maxScale around
            // the last pivot, e.g. 60 to 50 is a factor of about 0.833.
            if (zoomMore) {
                startAnimation(0, 0, maxScale / currentScale);
            }
        }
    }

    // control whether touch (gesture) is enabled; default is enabled
    public void disableTouch() {
        touchEnabled = false;
    }

    /**
     * Clears the tap count, both tap times and both tap points.
     */
    public void resetTouchState() {
        tapCount = 0;
        lastTapTime = -1;
        pendingTapTime = -1;
        firstTapPoint.setOffset(0, 0);
        secondTapPoint.setOffset(0, 0);
    }

    /**
     * Each frame starts again from animStartMatrix. The scale grows linearly, 1 + scaleSpeed * t,
     * and reaches newScale at t = animDuration: newScale 2 over 300 ms gives 1.5 at 150 ms.
     * invalidate requests the next frame; after the duration, bitmapMatrix already holds the final
     * transform.
     */
    public void drawWithAnimation(Canvas canvas, Bitmap drawBitmap, Paint paint) {
        if (animating) {
            animMatrix.set(animStartMatrix);
            long currentTime = System.currentTimeMillis();
            long interval = currentTime - animStartTime;
            if (interval <= animDuration) {
                if (scaleSpeed != 1.0f) {
                    float newScale = scaleSpeed * interval + 1;
                    animMatrix.postScale(newScale, newScale, pivot.x, pivot.y);
                }
                animMatrix.postTranslate(speedX * interval, speedY * interval);
                canvas.drawBitmap(drawBitmap, animMatrix, paint);
                invalidate();
            }
            else {
                stopAnimation();
                canvas.drawBitmap(drawBitmap, bitmapMatrix, paint);
            }
        } else {
            // Clears the running flag when no animation is requested.
            animationActive = false;
            canvas.drawBitmap(drawBitmap, bitmapMatrix, paint);
        }
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public Matrix getBitmapMatrix(){
        return bitmapMatrix;
    }

    public Bitmap getScaledWaterMarker() {
        return waterMarker;
    }

    /**
     * Euclidean distance between the two points' offsets.
     */
    public float distance(FloatPoint a, FloatPoint b) { // calculate the distance between the two points.
        return (float) Math.sqrt((a.getOffsetX() - b.getOffsetX()) * (a.getOffsetX() - b.getOffsetX()) + (a.getOffsetY() - b.getOffsetY()) * (a.getOffsetY() - b.getOffsetY()));
    }

    // for watermark, if any
    protected void drawWatermark(Canvas canvas, Paint paint) {
        if (hasWatermark()) {
            displayRect.set(baseRect);
            bitmapMatrix.mapRect(displayRect);
            int alpha = -1;
            if (paint != null) {
                alpha = paint.getAlpha();
                paint.setAlpha((int) (alpha * waterMarkerAlpha));
            }
            canvas.drawBitmap(waterMarker, waterMarkerSrcRect, displayRect, paint);
            if (paint != null) {
                paint.setAlpha(alpha);
            }
        }
    }

    /**
     * Needs a non-null bitmap and a known view size. By default the image is contained, using the
     * smaller ratio: view 1080x1920 and bitmap 2000x1000 give 0.54 and 1.92, so fitScale is 0.54
     * and the image is 1080x540 with offsetY 690. With fitDecoration and a non-square bitmap, the
     * larger ratio is used instead.
     */
    public void fitToView() {
        bitmapMatrix.reset();
        float scaleToWidth = (float) viewWidth / bitmap.getWidth();
        float scaleToHeight = (float) viewHeight / bitmap.getHeight();
        if (fitDecoration && bitmap.getHeight() != bitmap.getWidth()) {
            fitByWidth = scaleToWidth > scaleToHeight;
            if (bitmap.getHeight() > bitmap.getWidth()) {
                fitScale = Math.max(scaleToWidth, scaleToHeight);
            } else {
                fitScale = Math.max((float) viewWidth / bitmap.getHeight(), scaleToWidth);
            }
        } else {
            fitByWidth = scaleToWidth < scaleToHeight;
            fitScale = Math.min(scaleToWidth, scaleToHeight);
        }
        // raise the max scale when the fit scale already exceeds it
        if (fitScale > maxScale) {
            maxScale = fitScale;
            allowMaxScaleUpdate = false;
        }

        // Integer division, so an odd size rounds down, e.g. 1081 gives 540.
        viewCenter.set(viewWidth / 2, viewHeight / 2);
        bitmapMatrix.postScale(fitScale, fitScale);
        scaledWidth = bitmap.getWidth() * fitScale;
        scaledHeight = bitmap.getHeight() * fitScale;
        fitWidth = scaledWidth;
        // Centering offsets from the fitted size, reused later by adjustBounds.
        offsetX = viewWidth / 2f - fitWidth / 2f;
        offsetY = viewHeight / 2f - scaledHeight / 2f;
        bitmapMatrix.postTranslate(offsetX, offsetY);
        dirty = true;
    }

    /**
     * Uses displayRect from the last drawWatermark, so it reflects the last drawn position.
     */
    protected boolean containsPoint(float x, float y) {
        return hasWatermark() && displayRect.contains(x, y);
    }

    /**
     * Average of the first two pointers; if a pointer index is invalid, the point is left
     * unchanged.
     */
    public void midPoint(PointF point, MotionEvent event) {
        try {
            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;
            point.set(x, y);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unusable bitmap is ignored. postInvalidate can be called from any thread.
     */
    public void setBitmap(Bitmap bitmap, boolean fitScale) {
        if (BitmapUtils.isAvailable(bitmap)) {
            this.bitmap = bitmap;
            if (fitScale) {
                this.scaledWidth = bitmap.getWidth();
                this.scaledHeight = this.bitmap.getHeight();
                fitToView();
            }
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        viewWidth = w;
        viewHeight = h;
        if (bitmap != null) {
            fitToView();
        }
        Logger2.i(logTag, ">>>width = " + w + " height=" + h);
    }

    /**
     * Does nothing for a zero offset at scale 1. Otherwise speeds are stored per millisecond, the
     * current matrix is saved as the start, and bitmapMatrix takes the final scale and translation
     * at once.
     */
    public void startAnimation(float offsetX, float offsetY, float newScale) {
        if (offsetX != 0 || offsetY != 0 || newScale != 1) {
            speedX = offsetX / animDuration;
            speedY = offsetY / animDuration;
            scaleSpeed = 1.0f;
            if (newScale != 1.0F) {
                scaleSpeed = (newScale - 1) / animDuration;
            }
            animStartMatrix.set(bitmapMatrix);
            animationActive = true;
            animating = true;
            animStartTime = System.currentTimeMillis();
            bitmapMatrix.postScale(newScale, newScale, pivot.x, pivot.y);
            bitmapMatrix.postTranslate(offsetX, offsetY);
            postInvalidate();
        }
    }

    /**
     * Returns 1 when a pointer index is invalid, such as when only one finger is down.
     */
    public float spacing(MotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        catch (IllegalArgumentException e) {
            // invalid pointer index
            return 1.0f;
        }
    }

    // update translate (move X and Y), currentScale, scaledWidth, scaledHeight and offsets from Matrix
    public void updateFromMatrix() {
        if (getContext() == null) return;
        if (bitmapMatrix == null || bitmap == null) return;
        bitmapMatrix.getValues(matrixValues);
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
        currentScale = matrixValues[Matrix.MSCALE_X];
        scaledWidth = bitmap.getWidth() * currentScale;
        scaledHeight = bitmap.getHeight() * currentScale;
        offsetX = viewWidth / 2f - scaledWidth / 2f;
        offsetY = viewHeight / 2f - scaledHeight / 2f;
    }

    /**
     * Copies the values of the given matrix rather than keeping the reference.
     */
    public void setBitmapMatrix(Matrix matrix){
        bitmapMatrix.reset();
        bitmapMatrix.set(matrix);
    }

    public void setHeightDiff(int diff){
        heightDiff = diff;
    }

    /**
     * Used by fitToView to choose the cover-style fit.
     */
    public void setIsFitDecoretion(boolean isFit){
        fitDecoration = isFit;
    }

    /**
     * An unusable bitmap is ignored and the previous one kept.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        if (BitmapUtils.isAvailable(bitmap)) {
            originalBitmap = bitmap;
        }
    }
}
