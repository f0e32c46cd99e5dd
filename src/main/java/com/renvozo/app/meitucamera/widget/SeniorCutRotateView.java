/*
 * Shows a bitmap with a movable, resizable crop rectangle over it, and reports that rectangle in
 * view, bitmap-pixel and fractional form. The bitmap is drawn through the result matrix of a
 * RotateView helper, and imageMatrix maps bitmap pixels into the fitted area bitmapBounds. Eight
 * child ImageViews act as handles: four corners and four edge midpoints. A one-finger drag inside
 * the rectangle moves it, and a two-finger pinch scales it. Every change goes through
 * applyCropBounds, which clamps to bitmapBounds, relays out the handles and stores cropRect. A
 * bitmap and ratio must be set before the first size change, because the initial rectangle is
 * computed only then.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.util.TouchGeometry;
import com.renvozo.view.RotateView;
import logging.Logger2;

public class SeniorCutRotateView extends ViewGroup implements View.OnTouchListener {

    /**
     * Told through onFullCrop when resetCropRect finds the bitmap no larger than the minimum crop
     * length on both sides.
     */
    private OnEditCropViewErrorListener errorListener;
    private Drawable cornerDrawableLT = null;
    private Drawable cornerDrawableRT = null;
    private Drawable cornerDrawableLB = null;
    private Drawable cornerDrawableRB = null;
    private Drawable cornerDrawableH = null;
    private Drawable cornerDrawableV = null;
    /**
     * Handle order is 0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom, 4 top edge, 5 right
     * edge, 6 bottom edge, 7 left edge; applyCropBounds places them in this same order.
     */
    private ImageView[] corners = new ImageView[8];
    private int viewWidth;
    private int viewHeight;
    /**
     * Measured in bitmap pixels times displayRatio, not view pixels; zero turns the minimum-size
     * checks off, and setMinimumCropLength can only raise it.
     */
    private int minimumCropLength = 80;// 最小裁剪长度
    private boolean layoutDone = false;
    /**
     * Set once resetCropRect forces the crop to the whole bitmap.
     */
    private boolean cropRectFull = false;
    private final RectF tempCropRect = new RectF();
    /**
     * The bitmap's rectangle in view coordinates after fitting; every crop edit is clamped inside
     * it.
     */
    private RectF bitmapBounds = new RectF();
    /**
     * Crop rectangle in view coordinates once the first layout has run; before that, resetCropRect
     * reads it as bitmap-pixel coordinates.
     */
    private RectF cropRect = new RectF();
    /**
     * The hole cut out of the dim mask in onDraw; it follows cropRect unless an animation is
     * running.
     */
    private RectF animRect = new RectF();
    /**
     * Snapshot taken at the second finger's touch; every pinch step scales from this, not from the
     * last result.
     */
    private RectF scaleStartRect = new RectF();// 双指捏合开始时剪切框大小
    /**
     * Reused and returned by getCropSelectedRectFRatio, so earlier return values change on later
     * calls.
     */
    private RectF ratioRect = new RectF();
    /**
     * Crop size in bitmap pixels scaled by displayRatio; its width and height make up the size
     * label.
     */
    private Rect pixelRect = new Rect();
    private String sizeText = "";
    private Rect textBounds = new Rect();
    /**
     * Maps bitmap pixel space to view space; set by resetCropRect with a centered,
     * aspect-preserving fit.
     */
    private Matrix imageMatrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    /**
     * (0,0) means free cropping; any other pair locks the aspect ratio and hides the edge handles.
     */
    private Point cropRatio = new Point(0, 0);
    private float displayRatio = 1;
    private Path clipPath = new Path();
    private TouchMode touchMode = TouchMode.MODE_NONE;
    /**
     * Pointer position of the previous drag event, so each move applies only the step since then.
     */
    private PointF downPoint = new PointF();
    private PointF point0 = new PointF();
    private PointF point1 = new PointF();
    /**
     * Smallest allowed crop size in view pixels, computed by updateMinCropSize.
     */
    private float minCropWidth;
    private float minCropHeight;
    private OnViewEditCutTouchListener adjustListener = null;
    /**
     * Tracks whether onAdjustStart has fired without a matching onAdjustEnd, so the listener sees
     * only transitions.
     */
    private boolean isAdjusting = false;
    private RectF animStartRect = new RectF();
    private RectF animEndRect = new RectF();
    private long animDuration = 300L;
    private boolean animating = false;
    private long animStartTime = -1L;
    /**
     * Per-millisecond velocities for left, right, top and bottom, in that order, used to
     * interpolate animRect in onDraw.
     */
    private float[] animSpeeds = new float[4];
    private Paint bitmapPaint;
    private Paint maskPaint;
    private Paint borderPaint;
    private Paint textPaint;
    private RotateView rotateView;
    private Bitmap bitmap;
    private float mirrorPercent = 50f;
    protected float pinchSpacing = 1f;
    private Rect bitmapRect;
    private Matrix resultMatrix;
    /**
     * Where each handle was first touched, in that handle's own coordinates; allocated lazily by
     * getCornerPoint.
     */
    private PointF[] cornerPoints = new PointF[8];
    /**
     * Becomes true once a handle touch passes the touch slop; until then moves are ignored.
     */
    private boolean[] cornerDragged = new boolean[8];
    /**
     * Distance between the two fingers when a pinch starts; zero when no pinch is active.
     */
    private float startSpan = 0;
    private int padding;

    /**
     * Delegates to the three-argument constructor, then assigns a new RotateView in place of the
     * one that constructor created.
     */
    public SeniorCutRotateView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        rotateView = new RotateView(context, attrs);
    }

    public SeniorCutRotateView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        rotateView = new RotateView(context, attrs);

        // ViewGroups skip onDraw by default; without this call the bitmap, mask and grid would
        // never be drawn.
        setWillNotDraw(false);
        // Each handle drawable comes from the style attribute if one is set, otherwise from the
        // matching default resource.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IMGEditClipView);
            int imgEditClipViewCornerSrcLTId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcLT, R.drawable.meitu_edit__crop_button_left_top);
            int imgEditClipViewCornerSrcRTId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcRT, R.drawable.meitu_edit__crop_button_right_top);
            int imgEditClipViewCornerSrcLBId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcLB, R.drawable.meitu_edit__crop_button_left_bottom);
            int imgEditClipViewCornerSrcRBId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcRB, R.drawable.meitu_edit__crop_button_right_bottom);
            int imgEditClipViewCornerSrcHId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcH, R.drawable.meitu_edit__crop_button_h);
            int imgEditClipViewCornerSrcVId = a.getResourceId(R.styleable.IMGEditClipView_cornerSrcV, R.drawable.meitu_edit__crop_button_v);
            setCornerResources(imgEditClipViewCornerSrcLTId, imgEditClipViewCornerSrcRTId, imgEditClipViewCornerSrcLBId, imgEditClipViewCornerSrcRBId, imgEditClipViewCornerSrcHId, imgEditClipViewCornerSrcVId);
            // The TypedArray must be recycled once the resource ids have been read.
            a.recycle();
        } else {
            setCornerResources(R.drawable.meitu_edit__crop_button_shape_lt, R.drawable.meitu_edit__crop_button_shape_rt, R.drawable.meitu_edit__crop_button_shape_lb, R.drawable.meitu_edit__crop_button_shape_rb, R.drawable.meitu_edit__crop_button_hshape, R.drawable.meitu_edit__crop_button_vshape);
        }
        padding = dipToPx(0);
        // Inflates the handle views as children of this view, so findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.meitu_edit__img_edit_clip_view, this, true);
        corners[0] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_1);
        corners[1] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_2);
        corners[2] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_3);
        corners[3] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_4);
        corners[4] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_5);
        corners[5] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_6);
        corners[6] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_7);
        corners[7] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_8);
        // Corner handles get their own drawables; the horizontal-edge handles (4, 6) share one
        // drawable and the vertical-edge handles (5, 7) share another.
        for (int i = 0; i < corners.length; ++i) {
            switch (i) {
                case 0:
                    corners[i].setImageDrawable(cornerDrawableLT);
                    break;
                case 1:
                    corners[i].setImageDrawable(cornerDrawableRT);
                    break;
                case 2:
                    corners[i].setImageDrawable(cornerDrawableRB);
                    break;
                case 3:
                    corners[i].setImageDrawable(cornerDrawableLB);
                    break;
                case 4:
                case 6:
                    corners[i].setImageDrawable(cornerDrawableH);
                    break;
                case 5:
                case 7:
                    corners[i].setImageDrawable(cornerDrawableV);
                    break;
            }
            // Handle touches go to onTouch, which resizes; touches on the body go to onTouchEvent,
            // which moves or scales.
            corners[i].setOnTouchListener(this);
        }
        initPaints();
    }

    /**
     * Moves the crop by the finger's step and keeps its size. Unlike applyCropBounds, which trims
     * edges, this shifts the rectangle back inside the bounds. Example: bounds 0..100 and crop
     * 80..100 with a step of +10 give 90..110; the right edge is then set to 100 and the left to
     * 100 - 20 = 80, so the width stays 20.
     */
    private void dragCropRect(MotionEvent event) {
        float toOffsetX = event.getX() - downPoint.x;
        float toOffsetY = event.getY() - downPoint.y;
        // The offset keeps its fractional part and downPoint is reset after each move. Each
        // move event therefore applies only its own step.
        float offsetX = toOffsetX;
        float offsetY = toOffsetY;
        if (offsetX != 0 || offsetY != 0) {
            // The first nonzero step fires onAdjustStart; later steps do nothing more because
            // setIsAdjust reacts only to changes.
            setIsAdjust(true);
        }
        cropRect.offset(offsetX, offsetY);
        float left = cropRect.left;
        float top = cropRect.top;
        float right = cropRect.right;
        float bottom = cropRect.bottom;
        // Horizontal and vertical corrections are independent, so a drag into a corner slides
        // along the edge that isn't blocked.
        if (left < bitmapBounds.left) {
            left = bitmapBounds.left;
            right = left + cropRect.width();
        } else if (right > bitmapBounds.right) {
            right = bitmapBounds.right;
            left = right - cropRect.width();
        }
        if (cropRect.top < bitmapBounds.top) {
            top = bitmapBounds.top;
            bottom = top + cropRect.height();
        } else if (cropRect.bottom > bitmapBounds.bottom) {
            bottom = bitmapBounds.bottom;
            top = bottom - cropRect.height();
        }
        cropRect.set(left, top, right, bottom);
        applyCropBounds(cropRect);
        // Resetting the reference point makes the next move event measure only its own step.
        downPoint.set(event.getX(), event.getY());
    }

    /**
     * Scales the snapshot taken at pinch start about its center. The scale is 1 plus 0.002 per
     * pixel of span change, so spreading the fingers 100 px further apart gives 1.2.
     */
    private void scaleCropRect(MotionEvent event) {
        RectF scaleRect = new RectF();

        point0.set(event.getX(0), event.getY(0));
        point1.set(event.getX(1), event.getY(1));
        float nowSpan = distance(point0, point1);

        float scale = 1.0f + (nowSpan - startSpan) * 0.002f;

        // When growing, the scale is capped so that the centered rectangle reaches the nearest
        // bitmap edge and no further. Example: center x 50 in bounds 0..200 gives deltaX 50; with
        // a width of 40, the limit is 2 × 50 / 40 = 2.5.
        if (scale > 1.0f) {
            float cx = scaleStartRect.centerX();
            float cy = scaleStartRect.centerY();
            float deltaX = Math.min(cx - bitmapBounds.left, bitmapBounds.right - cx);
            float deltaY = Math.min(cy - bitmapBounds.top, bitmapBounds.bottom - cy);
            float maxScale = Math.min((2 * deltaX) / scaleStartRect.width(), (2 * deltaY) / scaleStartRect.height());
            if (scale > maxScale) {
                scale = maxScale;
            }
        } else {
            float tempWidth = scaleStartRect.width() * scale;
            float tempHeight = scaleStartRect.height() * scale;
            // When shrinking past the minimum, the scale is chosen from whichever side hits its
            // minimum first. A start rectangle narrower in proportion than the minimum (s < r) is
            // limited by width, otherwise by height.
            if (tempWidth < minCropWidth || tempHeight < minCropHeight) {
                float srw = scaleStartRect.width();
                float srh = scaleStartRect.height();
                float s = srw / srh;
                float r = minCropWidth / minCropHeight;
                if (s < r) {
                    scale = minCropWidth / scaleStartRect.width();
                } else {
                    scale = minCropHeight / scaleStartRect.height();
                }
            }
        }
        // Half-extents are floored, so the rebuilt rectangle can come out up to a pixel smaller
        // than the exact scale.
        float deltaWidth = (float) Math.floor(scaleStartRect.width() * scale / 2.0f);
        float deltaHeight = (float) Math.floor(scaleStartRect.height() * scale / 2.0f);

        scaleRect.set(scaleStartRect.centerX(), scaleStartRect.centerY(), scaleStartRect.centerX(), scaleStartRect.centerY());
        scaleRect.inset(-deltaWidth, -deltaHeight);

        // Flooring can leave the rectangle just under the minimum, so it is widened evenly on both
        // sides until it reaches it.
        float deltaW = minCropWidth - scaleRect.width();
        float deltaH = minCropHeight - scaleRect.height();
        if (deltaW > 0) {
            scaleRect.left -= deltaW / 2.0f;
            scaleRect.right += deltaW / 2.0f;
        }
        if (deltaH > 0) {
            scaleRect.top -= deltaH / 2.0f;
            scaleRect.bottom += deltaH / 2.0f;
        }

        if (!scaleStartRect.equals(scaleRect)) {
            setIsAdjust(true);
        }

        applyCropBounds(scaleRect);
    }

    /**
     * Turns a cut mode into a width:height pair. MODE_ORIGINAL reads bitmapRect, so a bitmap must
     * have been set before that mode is asked for; free cut gives (0,0).
     */
    private Point getRatioPoint(CutMode mode)
    {
        Point point = new Point(0, 0);

        switch (mode)
        {
            case MODE_ORIGINAL:
                point.set(bitmapRect.width(), bitmapRect.height());
                break;
            case MOED_FREE_CUT:
                point.set(0, 0);
                break;
            case MOED_1_1:
                point.set(1, 1);
                break;
            case MOED_2_3:
                point.set(2, 3);
                break;
            case MOED_3_2:
                point.set(3, 2);
                break;
            case MOED_3_4:
                point.set(3, 4);
                break;
            case MOED_4_3:
                point.set(4, 3);
                break;
            case MOED_9_16:
                point.set(9, 16);
                break;
            case MOED_16_9:
                point.set(16, 9);
                break;
        }

        return point;
    }

    private float distance(PointF a, PointF b) {
        float x = a.x - b.x;
        float y = a.y - b.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Builds the largest rectangle with ratio ratioX:ratioY that fits inside originalRect,
     * centered on it. Example: 400x300 at 1:1 gives 400/300 > 1, so w = 300 and the result is
     * (50,0,350,300).
     */
    private Rect getRatioRect(Rect originalRect, int ratioX, int ratioY) {
        float ratio = (ratioX * 1.0f) / ratioY;
        int w = originalRect.width();
        int h = originalRect.height();
        if ((1.0f * w) / h < ratio) {
            h = (int) ((w / ratio) + 0.5f);
        } else {
            w = (int) ((h * ratio) + 0.5f);
        }
        // Rounding can make a side one pixel larger than the source, so each side is capped back.
        if (w > originalRect.width()) {
            w = originalRect.width();
        }
        if (h > originalRect.height()) {
            h = originalRect.height();
        }

        RectF rectF = new RectF();
        rectF.left = originalRect.centerX();
        rectF.top = originalRect.centerY();
        rectF.right = rectF.left;
        rectF.bottom = rectF.top;
        // Negative insets grow the zero-size rectangle at the center outward by half the width and
        // height.
        rectF.inset(-w / 2.0f, -h / 2.0f);

        Rect rect = new Rect();
        rectF.round(rect);

        return rect;
    }
    private Rect getModeRect(Rect originalRect, CutMode mode)
    {
        Point ratio = getRatioPoint(mode);
        return getRatioRect(originalRect, ratio.x, ratio.y);
    }

    /**
     * Returns the stored touch-down point for a handle, creating it on first use; null for a view
     * that is not a handle.
     */
    private PointF getCornerPoint(View view) {
        int idx = getCornerIndex(view);
        if (idx != -1) {
            if (cornerPoints[idx] == null) {
                cornerPoints[idx] = new PointF();
            }
            return cornerPoints[idx];
        }
        return null;
    }

    /**
     * Matches by identity against the eight handles; -1 means the view is not one of them.
     */
    private int getCornerIndex(View view) {
        return view == corners[0] ? 0 : view == corners[1] ? 1 : view == corners[2] ? 2 : view == corners[3] ? 3 : view == corners[4] ? 4 : view == corners[5] ? 5 : view == corners[6] ? 6 : view == corners[7] ? 7 : -1;
    }

    /**
     * Fits the bitmap into the view and builds the starting crop. If the current cropRect, read in
     * bitmap pixels, is empty or sticks out of the bitmap, a new one is picked. The crop flag
     * selects the whole bitmap; otherwise the set ratio is used, with 1:1 in free mode.
     * updateMinCropSize runs after bitmapBounds is computed because it divides by its size.
     */
    private void resetCropRect(boolean crop, boolean showError) {
        if (bitmapRect != null && !bitmapRect.isEmpty()) {
            RectF bitmapBoundsOrigin = new RectF(bitmapRect);
            // Matrix.ScaleToFit.CENTER keeps the aspect ratio and centers the bitmap in the view
            // minus padding.
            imageMatrix.setRectToRect(bitmapBoundsOrigin, new RectF(padding, padding, viewWidth - padding, viewHeight - padding), Matrix.ScaleToFit.CENTER);
            imageMatrix.mapRect(bitmapBounds, bitmapBoundsOrigin);
            boolean outOfBounds = cropRect.isEmpty() || !bitmapBoundsOrigin.contains(cropRect);

            if (outOfBounds) {
                Rect rect;
                if (crop) {
                    updateMinCropSize(cropRatio.x, cropRatio.y);
                    rect = getModeRect(bitmapRect, CutMode.MODE_ORIGINAL);
                } else {
                    if (cropRatio.x == 0 && cropRatio.y == 0) {
                        updateMinCropSize(cropRatio.x, cropRatio.y);
                        rect = getModeRect(bitmapRect, CutMode.MOED_1_1);
                    } else {
                        updateMinCropSize(cropRatio.x, cropRatio.y);
                        rect = getRatioRect(bitmapRect, cropRatio.x, cropRatio.y);
                    }
                }

                // A starting rectangle below the minimum length on either side, measured in
                // display pixels, falls back to the whole bitmap.
                if (minimumCropLength != 0 && ((rect.width() * displayRatio < minimumCropLength) || (rect.height() * displayRatio < minimumCropLength))) {
                    rect = getModeRect(bitmapRect, CutMode.MODE_ORIGINAL);
                }
                cropRect.set(rect);
            }
            // From here on cropRect is in view coordinates.
            imageMatrix.mapRect(cropRect);
            // If the bitmap is no larger than the minimum on both sides, nothing smaller can be
            // cropped: the crop covers the whole bitmap, touch is locked, and the error listener
            // is told when showError is set.
            if (((bitmapBoundsOrigin.width() * displayRatio) <= minimumCropLength) && ((bitmapBoundsOrigin.height() * displayRatio) <= minimumCropLength)) {
                cropRectFull = true;
                cropRect.set(bitmapBounds);
                lockTouch();
                if (showError && errorListener != null) {
                    errorListener.onFullCrop();
                }
            }
            updatePixelRect();
            applyCropBounds(cropRect);
        }
    }

    /**
     * The mask is black at alpha 125 of 255, roughly half transparent. The border and grid are
     * white at alpha 77, about 30 percent. The size label is 15 dp with a grey drop shadow.
     */
    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xFF000000);
        maskPaint.setAlpha(125);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setAlpha(77);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dipToPx(1));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(dipToPx(15));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setShadowLayer(2, 1, 1, 0xFF888888);
    }

    /**
     * Either component being zero counts as free; the constructor's default (0,0) and
     * MOED_FREE_CUT both give that.
     */
    private boolean isFreeRatio() {
        return cropRatio.x == 0 || cropRatio.y == 0;
    }

    /**
     * Resizes from one handle. The handle's deltas are rounded up with ceil, so -2.5 becomes -2,
     * then limited to the bitmap bounds, fitted to the ratio, and applied. The moved edge is kept
     * at least the minimum size away from the fixed one.
     */
    private void moveCorner(View corner, float deltaX, float deltaY) {
        deltaX = (float) Math.ceil(deltaX);
        deltaY = (float) Math.ceil(deltaY);
        boolean isFreeRatio = isFreeRatio();
        float dx2 = deltaX;
        float dy2 = deltaY;
        RectF tempRect = new RectF(cropRect);

        // With a locked ratio, a corner drag whose axes don't both grow or both shrink the
        // rectangle is dropped. For left-top that means x and y of opposite sign; right-top and
        // left-bottom reject the same sign.
        if (corner == corners[0]) {
            if (deltaX * deltaY < 0 && !isFreeRatio) {
                dx2 = 0;
                dy2 = 0;
            }
            if ((tempRect.left + dx2) < bitmapBounds.left) {
                dx2 = bitmapBounds.left - cropRect.left;
            }
            if (tempRect.top + dy2 < bitmapBounds.top) {
                dy2 = bitmapBounds.top - cropRect.top;
            }
        } else if (corner == corners[1]) {
            if (deltaX * deltaY > 0 && !isFreeRatio) {
                dx2 = 0;
                dy2 = 0;
            }
            if ((tempRect.right + dx2) > bitmapBounds.right) {
                dx2 = bitmapBounds.right - cropRect.right;
            }
            if (tempRect.top + dy2 < bitmapBounds.top) {
                dy2 = bitmapBounds.top - cropRect.top;
            }
        } else if (corner == corners[2]) {
            if (deltaX * deltaY < 0 && !isFreeRatio) {
                dx2 = 0;
                dy2 = 0;
            }
            if ((tempRect.right + dx2) > bitmapBounds.right) {
                dx2 = bitmapBounds.right - cropRect.right;
            }
            if ((tempRect.bottom + dy2) > bitmapBounds.bottom) {
                dy2 = bitmapBounds.bottom - cropRect.bottom;
            }
        } else if (corner == corners[3]) {
            if (deltaX * deltaY > 0 && !isFreeRatio) {
                dx2 = 0;
                dy2 = 0;
            }
            if ((cropRect.left + dx2) < bitmapBounds.left) {
                dx2 = bitmapBounds.left - cropRect.left;
            }
            if ((tempRect.bottom + dy2) > bitmapBounds.bottom) {
                dy2 = bitmapBounds.bottom - cropRect.bottom;
            }
        } else if (corner == corners[4]) {
            if ((tempRect.top + dy2) < bitmapBounds.top) {
                dy2 = bitmapBounds.top - cropRect.top;
            }
        } else if (corner == corners[5]) {
            if ((tempRect.right + dx2) > bitmapBounds.right) {
                dx2 = bitmapBounds.right - cropRect.right;
            }
        } else if (corner == corners[6]) {
            if ((tempRect.bottom + dy2) > bitmapBounds.bottom) {
                dy2 = bitmapBounds.bottom - cropRect.bottom;
            }
        } else if (corner == corners[7]) {
            if ((cropRect.left + dx2) < bitmapBounds.left) {
                dx2 = bitmapBounds.left - cropRect.left;
            }
        }

        // In free mode an edge handle moves along one axis only, so the sideways part of the drag
        // is dropped.
        if (isFreeRatio) {
            if (corner == corners[4] || corner == corners[6]) {
                dx2 = 0;
            }
            if (corner == corners[5] || corner == corners[7]) {
                dy2 = 0;
            }
        } else {

            // With a locked ratio, the larger component is cut down to match the smaller one,
            // keeping its sign. Example: ratio 4:3 with dx -40 and dy -10 gives |dx/dy| = 4 >
            // 1.33, so dx becomes -1.33 × 10 = -13.3.
            float ratioX = cropRatio.x;
            float ratioY = cropRatio.y;
            float absTan = Math.abs(dx2 / dy2);
            float cotTan = ratioX / ratioY;
            if (absTan > cotTan) {
                dx2 = (dx2 > 0 ? 1 : -1) * (cotTan * Math.abs(dy2));
            } else {
                dy2 = (ratioY / ratioX) * Math.abs(dx2) * (dy2 > 0 ? 1 : -1);
            }
        }

        if (corner == corners[0]) {
            tempRect.left += dx2;
            tempRect.top += dy2;

            // In free mode each side is pinned at its own minimum. A locked ratio resets both
            // sides at once so the minimum keeps the ratio.
            if (isFreeRatio) {
                if (tempRect.width() < minCropWidth) {
                    tempRect.left = tempRect.right - minCropWidth;
                }
                if (tempRect.height() < minCropHeight) {
                    tempRect.top = tempRect.bottom - minCropHeight;
                }
            } else {
                if (tempRect.width() < minCropWidth || tempRect.height() < minCropHeight) {
                    tempRect.left = tempRect.right - minCropWidth;
                    tempRect.top = tempRect.bottom - minCropHeight;
                }
            }
        } else if (corner == corners[1]) {
            tempRect.right += dx2;
            tempRect.top += dy2;
            if (isFreeRatio) {
                if (tempRect.width() < minCropWidth) {
                    tempRect.right = tempRect.left + minCropWidth;
                }
                if (tempRect.height() < minCropHeight) {
                    tempRect.top = tempRect.bottom - minCropHeight;
                }
            } else {
                if (tempRect.width() < minCropWidth || tempRect.height() < minCropHeight) {
                    tempRect.right = tempRect.left + minCropWidth;
                    tempRect.top = tempRect.bottom - minCropHeight;
                }
            }
        } else if (corner == corners[2]) {
            tempRect.right += dx2;
            tempRect.bottom += dy2;
            if (isFreeRatio) {
                if (tempRect.width() < minCropWidth) {
                    tempRect.right = tempRect.left + minCropWidth;
                }
                if (tempRect.height() < minCropHeight) {
                    tempRect.bottom = tempRect.top + minCropHeight;
                }
            } else {
                if (tempRect.width() < minCropWidth || tempRect.height() < minCropHeight) {
                    tempRect.right = tempRect.left + minCropWidth;
                    tempRect.bottom = tempRect.top + minCropHeight;
                }
            }
        } else if (corner == corners[3]) {
            tempRect.left += dx2;
            tempRect.bottom += dy2;
            if (isFreeRatio) {
                if (tempRect.width() < minCropWidth) {
                    tempRect.left = tempRect.right - minCropWidth;
                }
                if (tempRect.height() < minCropHeight) {
                    tempRect.bottom = tempRect.top + minCropHeight;
                }
            } else {
                if (tempRect.width() < minCropWidth || tempRect.height() < minCropHeight) {
                    tempRect.left = tempRect.right - minCropWidth;
                    tempRect.bottom = tempRect.top + minCropHeight;
                }
            }
        } else if (corner == corners[4]) {
            tempRect.top += dy2;
            if (tempRect.height() < minCropHeight) {
                tempRect.top = tempRect.bottom - minCropHeight;
            }
        } else if (corner == corners[5]) {
            tempRect.right += dx2;
            if (tempRect.width() < minCropWidth) {
                tempRect.right = tempRect.left + minCropWidth;
            }
        } else if (corner == corners[6]) {
            tempRect.bottom += dy2;
            if (tempRect.height() < minCropHeight) {
                tempRect.bottom = tempRect.top + minCropHeight;
            }
        } else if (corner == corners[7]) {
            tempRect.left += dx2;
            if (tempRect.width() < minCropWidth) {
                tempRect.left = tempRect.right - minCropWidth;
            }
        }

        // The final clamp, handle layout and store into cropRect all happen in applyCropBounds.
        applyCropBounds(tempRect);
    }

    /**
     * Maps each edge through the matrix's scale, skew and translation terms, using the same value
     * as both x and y. For the scale-and-translate matrices setRectToRect produces and their
     * inverses, the skew terms are zero, so each edge maps as scale × value + translation.
     * Example: scale 0.5 and translation 10 map left 100 to 60.
     */
    private RectF mapRectF(Matrix matrix, RectF rectF) {
        float[] m = new float[9];
        matrix.getValues(m);
        float a = m[Matrix.MSCALE_X];
        float b = m[Matrix.MSKEW_X];
        float c = m[Matrix.MTRANS_X];
        float d = m[Matrix.MSKEW_Y];
        float e = m[Matrix.MSCALE_Y];
        float f = m[Matrix.MTRANS_Y];

        RectF realRect = new RectF(a * rectF.left + rectF.left * b + c, d * rectF.top + rectF.top * e + f, a * rectF.right + b * rectF.right + c, d * rectF.bottom + e * rectF.bottom + f);
        return realRect;
    }

    /**
     * Stops any crop animation and fires onAdjustEnd. Unlike setIsAdjust, it notifies without
     * checking and leaves isAdjusting unchanged.
     */
    private void resetTouchState() {
        animating = false;
        animStartTime = -1L;
        animEndRect.setEmpty();
        animEndRect.setEmpty();
        if (adjustListener != null) {
            adjustListener.onAdjustEnd();
        }
    }

    /**
     * Each drawable gets its intrinsic size as bounds; applyCropBounds also sizes the handle views
     * from these intrinsic sizes.
     */
    private void setCornerDrawables(Drawable cornerLT, Drawable cornerRT, Drawable cornerLB, Drawable cornerRB, Drawable cornerH, Drawable cornerV) {
        cornerDrawableLT = cornerLT;
        cornerDrawableRT = cornerRT;
        cornerDrawableLB = cornerLB;
        cornerDrawableRB = cornerRB;
        cornerDrawableH = cornerH;
        cornerDrawableV = cornerV;
        cornerDrawableLT.setBounds(0, 0, cornerDrawableLT.getIntrinsicWidth(), cornerDrawableLT.getIntrinsicHeight());
        cornerDrawableRT.setBounds(0, 0, cornerDrawableRT.getIntrinsicWidth(), cornerDrawableRT.getIntrinsicHeight());
        cornerDrawableLB.setBounds(0, 0, cornerDrawableLB.getIntrinsicWidth(), cornerDrawableLB.getIntrinsicHeight());
        cornerDrawableRB.setBounds(0, 0, cornerDrawableRB.getIntrinsicWidth(), cornerDrawableRB.getIntrinsicHeight());
        cornerDrawableH.setBounds(0, 0, cornerDrawableH.getIntrinsicWidth(), cornerDrawableH.getIntrinsicHeight());
        cornerDrawableV.setBounds(0, 0, cornerDrawableV.getIntrinsicWidth(), cornerDrawableV.getIntrinsicHeight());
    }

    private void setCornerResources(int cornerRomLTId, int cornerRomRTId, int cornerRomLBId, int cornerRomRBId, int cornerRomHId, int cornerRomVId) {
        setCornerDrawables(getResources().getDrawable(cornerRomLTId), (getResources().getDrawable(cornerRomRTId)), getResources().getDrawable(cornerRomLBId), getResources().getDrawable(cornerRomRBId), getResources().getDrawable(cornerRomHId), getResources().getDrawable(cornerRomVId));
    }

    /**
     * Notifies only on transitions. Many true calls during one drag fire onAdjustStart once, and a
     * false call fires onAdjustEnd only if a start was reported.
     */
    private void setIsAdjust(boolean adjust) {
        if (adjust && !isAdjusting && adjustListener != null) {
            adjustListener.onAdjustStart();
        }
        if (!adjust && isAdjusting && adjustListener != null) {
            adjustListener.onAdjustEnd();
        }
        isAdjusting = adjust;
    }

    /**
     * The single place where the crop is committed and handles are positioned, since onLayout does
     * nothing. Edges are clamped one by one, so an oversized rectangle is trimmed, not shifted.
     * The argument may be cropRect itself.
     */
    private void applyCropBounds(RectF rectF) {
        if (rectF.left < bitmapBounds.left) {
            rectF.left = bitmapBounds.left;
        }
        if (rectF.top < bitmapBounds.top) {
            rectF.top = bitmapBounds.top;
        }
        if (rectF.right > bitmapBounds.right) {
            rectF.right = bitmapBounds.right;
        }
        if (rectF.bottom > bitmapBounds.bottom) {
            rectF.bottom = bitmapBounds.bottom;
        }

        // Eight x,y pairs in handle order: four corners (LT, RT, RB, LB), then the midpoints of
        // the top, right, bottom and left edges.
        float[] points = new float[16];
        points[0] = points[6] = rectF.left;
        points[1] = points[3] = rectF.top;
        points[4] = points[2] = rectF.right;
        points[5] = points[7] = rectF.bottom;
        points[8] = rectF.centerX();
        points[9] = rectF.top;
        points[10] = rectF.right;
        points[11] = rectF.centerY();
        points[12] = rectF.centerX();
        points[13] = rectF.bottom;
        points[14] = rectF.left;
        points[15] = rectF.centerY();

        Rect rect = new Rect();
        for (int i = 0, j = 0; i < corners.length; ++i, j += 2) {
            rect.left = (int) points[j];
            rect.top = (int) points[j + 1];
            rect.right = rect.left;
            rect.bottom = rect.top;
            // Each handle is centered on its point at its drawable's intrinsic size. Example: a
            // 40x40 drawable at (100,50) is laid out at (80,30,120,70).
            rect.inset(-(corners[i].getDrawable().getIntrinsicWidth() >> 1), -(corners[i].getDrawable().getIntrinsicHeight() >> 1));
            corners[i].setVisibility(VISIBLE);
            corners[i].setEnabled(true);
            corners[i].layout(rect.left, rect.top, rect.right, rect.bottom);
            rect.setEmpty();
        }
        // With a locked ratio, the edge handles are hidden and disabled after being placed, so
        // only corner drags reach moveCorner.
        if (cropRatio.x != 0 || cropRatio.y != 0) {
            for (int i = 4; i < corners.length; ++i) {
                corners[i].setEnabled(false);
                corners[i].setVisibility(GONE);
            }
        }
        cropRect.set(rectF);
    }

    /**
     * Converts the crop fraction into scaled bitmap pixels with rounding. Example: 0.25..0.75 of a
     * 1000-px-wide bitmap at displayRatio 1 gives 250..750, so the label width is 500.
     */
    private void updatePixelRect() {
        RectF ratioRect = getCropSelectedRectFRatio();
        pixelRect.setEmpty();
        pixelRect.left = (int) (ratioRect.left * bitmapRect.width() * displayRatio + 0.5f);
        pixelRect.top = (int) (ratioRect.top * bitmapRect.height() * displayRatio + 0.5f);
        pixelRect.right = (int) (ratioRect.right * bitmapRect.width() * displayRatio + 0.5f);
        pixelRect.bottom = (int) (ratioRect.bottom * bitmapRect.height() * displayRatio + 0.5f);
    }

    /**
     * Works out the minimum crop size in view pixels. It starts from twice the left-top handle's
     * size, raises that to minimumCropLength in display pixels when needed, caps it at the bounds,
     * then gives it the aspect ratio. A zero component counts as 1:1.
     */
    private void updateMinCropSize(float w, float h) {
        if (w == 0 || h == 0) {
            w = 1;
            h = 1;
        }

        float cornerWidth = cornerDrawableLT.getIntrinsicWidth() * 2;
        float cornerHeight = cornerDrawableLT.getIntrinsicHeight() * 2;

        if (minimumCropLength != 0) {
            // Converts the handle-based size to display pixels. Example: bounds 500 view px wide
            // showing a 200-px bitmap with a 60-px handle span give 0.12 × 200 = 24, below 80, so
            // cornerWidth becomes 80 / 200 × 500 = 200 view px.
            float minCornerWidth = cornerWidth / bitmapBounds.width();
            float minCornerHeight = cornerHeight / bitmapBounds.height();
            int minCrop_x = (int) (bitmapRect.width() * displayRatio * minCornerWidth + 0.5f);
            int minCrop_y = (int) (bitmapRect.height() * displayRatio * minCornerHeight + 0.5f);

            if (minCrop_x < minimumCropLength) {
                minCrop_x = minimumCropLength;
                cornerWidth = minCrop_x / (bitmapRect.width() * displayRatio) * bitmapBounds.width();
            }

            if (minCrop_y < minimumCropLength) {
                minCrop_y = minimumCropLength;
                cornerHeight = minCrop_y / (bitmapRect.height() * displayRatio) * bitmapBounds.height();
            }
        }
        float crop_x = bitmapBounds.width();
        float crop_y = bitmapBounds.height();

        if (cornerWidth > crop_x) {
            cornerWidth = crop_x;
        }

        if (cornerHeight > crop_y) {
            cornerHeight = crop_y;
        }

        // A square ratio uses the smaller base. A wide ratio keeps the height base and derives the
        // width, and a tall ratio does the reverse.
        if (w == h) {
            minCropWidth = minCropHeight = Math.min(cornerWidth, cornerHeight);
        } else if (w > h) {
            minCropHeight = cornerHeight;
            minCropWidth = cornerHeight * (w / h);

        } else {
            minCropWidth = cornerWidth;
            minCropHeight = cornerWidth * (h / w);
        }

        if (minCropWidth > crop_x) {
            minCropWidth = crop_x;
        }
        if (minCropHeight > crop_y) {
            minCropHeight = crop_y;
        }
    }

    /**
     * Rounds to the nearest whole pixel; dipToPx(0) is 0, so padding adds no inset.
     */
    protected int dipToPx(float dip) {
        float px = dip * getContext().getResources().getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    /**
     * Returns a copy, so callers can't change the ratio through it.
     */
    public Point getCropRatio() {
        Point ratio = new Point(0, 0);
        if (cropRatio != null) {
            ratio.set(cropRatio.x, cropRatio.y);
        }
        return ratio;
    }

    /**
     * Maps cropRect back into bitmap pixels through the inverse of imageMatrix, reusing the
     * inverseMatrix field.
     */
    public RectF getCropSelectedRectF() {
        RectF rectF = new RectF();
        inverseMatrix.reset();
        imageMatrix.invert(inverseMatrix);
        inverseMatrix.mapRect(rectF, cropRect);
        return rectF;
    }

    /**
     * Gives the crop as fractions of bitmapBounds, where 0 is the bitmap's left or top edge and 1
     * its right or bottom edge.
     */
    public RectF getCropSelectedRectFRatio() {
        ratioRect.setEmpty();
        ratioRect.left = (cropRect.left - bitmapBounds.left) / bitmapBounds.width();
        ratioRect.top = (cropRect.top - bitmapBounds.top) / bitmapBounds.height();
        ratioRect.right = (cropRect.right - bitmapBounds.left) / bitmapBounds.width();
        ratioRect.bottom = (cropRect.bottom - bitmapBounds.top) / bitmapBounds.height();
        return ratioRect;
    }

    /**
     * Integer division runs before the float conversion, so a width of 101 gives 50.
     */
    public float getMidX() {
        return viewWidth / 2;
    }

    public float getMidY() {
        return viewHeight / 2;
    }

    /**
     * Bitmap-pixel crop rectangle worked out with mapRectF. Only the left and top edges are
     * clamped at zero.
     */
    public RectF getRealRect() {
        RectF realRect = new RectF();
        Matrix matrix = new Matrix();
        this.imageMatrix.invert(matrix);
        realRect = mapRectF(matrix, cropRect);

        if (realRect.left < 0) {
            realRect.left = 0.0f;
        }
        if (realRect.top < 0) {
            realRect.top = 0.0f;
        }


        return realRect;
    }

    /**
     * Returns the live view-coordinate rectangle, not a copy, so changes made through it skip
     * applyCropBounds.
     */
    public RectF getSelectedRectF() {
        return cropRect;
    }

    public float[] getValue2() {
        return rotateView.getValue2();
    }

    public float[] getValue3() {
        return rotateView.getValue3();
    }

    /**
     * Once locked, both touch handlers return before reaching any code that changes touchMode
     * again.
     */
    public void lockTouch() {
        touchMode = TouchMode.MODE_LOCK;
    }

    /**
     * Draws the bitmap, then a dim mask outside the crop, the border, a rule-of-thirds grid and
     * the pixel-size label, all clipped to bitmapBounds.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            canvas.clipRect(bitmapBounds);
            resultMatrix = rotateView.getResultMatrix();
            if (resultMatrix != null) {
                canvas.drawBitmap(bitmap, resultMatrix, bitmapPaint);
            }


            // Interpolates each edge linearly from the start rectangle; once the duration has
            // passed, it snaps to the end rectangle and stops.
            if (animating) {
                long dTime = System.currentTimeMillis() - animStartTime;
                if (dTime > animDuration) {
                    animRect.set(animEndRect);
                    applyCropBounds(animEndRect);
                    resetTouchState();
                } else {
                    animRect.left = animStartRect.left + animSpeeds[0] * dTime;
                    animRect.right = animStartRect.right + animSpeeds[1] * dTime;
                    animRect.top = animStartRect.top + animSpeeds[2] * dTime;
                    animRect.bottom = animStartRect.bottom + animSpeeds[3] * dTime;
                    applyCropBounds(animRect);
                }
            } else {
                animRect.set(cropRect);
            }

            clipPath.reset();
            // The outer rectangle and the crop rectangle wind in opposite directions. Under the
            // default non-zero fill, the crop area becomes a hole in the mask.
            clipPath.addRect(bitmapBounds, Path.Direction.CCW);
            clipPath.addRect(animRect, Path.Direction.CW);
            canvas.drawPath(clipPath, maskPaint);

            canvas.drawRect(cropRect, borderPaint);

            float cropWidth = cropRect.width();
            float cropHeight = cropRect.height();

            float cropLeft = cropRect.left;
            float cropTop = cropRect.top;
            float cropRight = cropRect.right;
            float cropBottom = cropRect.bottom;

            float top2bottom = cropHeight / 3;
            canvas.drawLine(cropLeft, cropTop + top2bottom, cropRight, cropTop + top2bottom, borderPaint);
            canvas.drawLine(cropLeft, cropTop + top2bottom * 2, cropRight, cropTop + top2bottom * 2, borderPaint);

            float left2Right = cropWidth / 3;
            canvas.drawLine(cropLeft + left2Right, cropTop, cropLeft + left2Right, cropBottom, borderPaint);
            canvas.drawLine(cropLeft + left2Right * 2, cropTop, cropLeft + left2Right * 2, cropBottom, borderPaint);

            if (!animating) {
                sizeText = pixelRect.width() + "x" + pixelRect.height();
                textBounds.setEmpty();
                textPaint.getTextBounds(sizeText, 0, sizeText.length(), textBounds);
                // Centers the text horizontally; the baseline goes half the text height below the
                // crop's center, so the text looks vertically centered.
                float sizeX = cropRect.left + (cropRect.width() - textBounds.width()) / 2;
                float sizeY = cropRect.top + ((cropRect.height() + textBounds.height()) / 2);
                canvas.drawText(sizeText, sizeX, sizeY, textPaint);
            } else {
                // Asks for the next frame while an animation runs; the size label is skipped until
                // it ends.
                invalidate();
            }
            canvas.restore();

            super.onDraw(canvas);
        }
    }

    /**
     * Left empty because applyCropBounds lays out the handles directly.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Passes the new size to RotateView and draws its original bitmap from then on. The starting
     * crop is built only on the first size change, so later resizes keep the current cropRect as
     * it is.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        this.viewWidth = width;
        this.viewHeight = height;

        rotateView.setViewSize(viewWidth, viewHeight);
        rotateView.initBitmap();
        bitmap = rotateView.getOriginalBitmap();
        if (!layoutDone) {
            resetCropRect(false, true);
            layoutDone = true;
        }
        invalidate();
    }

    /**
     * Handle touches, by action code: 0 down, 1 up, 2 move. Event coordinates are local to the
     * handle, which applyCropBounds moves along with the corner. The distance from the down point
     * is therefore how far the finger has moved ahead of the handle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchMode == TouchMode.MODE_LOCK) {
            return true;
        }
        switch (event.getAction()) {
            case 0:
                // Enlarges the touched handle to 1.2 times its size over 150 ms as touch feedback.
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150L).setListener(null);

                PointF point = getCornerPoint(v);
                if (point != null) {
                    point.set(event.getX(0), event.getY(0));
                }
                break;
            case 1:
                // Restores the handle, clears its state and ends the adjustment. cornerPoints[idx]
                // exists because the down event allocated it.
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).setListener(null);
                int idx = getCornerIndex(v);
                if (idx != -1) {
                    cornerPoints[idx].set(0, 0);
                    cornerDragged[idx] = false;
                    setIsAdjust(false);
                }
                break;
            case 2:
                int index;
                if ((index = getCornerIndex(v)) != -1) {
                    float distanceX = event.getX(0) - cornerPoints[index].x;
                    float distanceY = event.getY(0) - cornerPoints[index].y;

                    if (cornerDragged[index]) //if already dragging, only move
                    {
                        moveCorner(v, distanceX, distanceY);
                        updatePixelRect();
                        setIsAdjust(true);
                    } else //if not dragging yet, check if touch slop has been exceeded
                    {

                        // Distances are compared squared to avoid a square root. With a slop of 8,
                        // dragging starts only beyond 8 px.
                        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        if ((distanceX * distanceX + distanceY * distanceY) > touchSlop * touchSlop) {
                            cornerDragged[index] = true;
                        }

                    }
                    invalidate();
                }
                break;
            default:
        }
        // Consumes every handle event, so handle touches never reach this view's onTouchEvent.
        return true;
    }

    /**
     * Body touches by masked action: 0 down, 1 up, 2 move, 5 second pointer down, 6 pointer up.
     * Returning true even for touches outside the crop keeps the gesture's later events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (touchMode == TouchMode.MODE_LOCK) {
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case 0:
                downPoint.set(event.getX(), event.getY());
                // Only a touch starting inside the crop can drag it.
                if (cropRect.contains(downPoint.x, downPoint.y)) {
                    touchMode = TouchMode.MODE_DRAG;
                } else {
                    downPoint.set(0, 0);
                    touchMode = TouchMode.MODE_NONE;
                }
                break;
            // Lifting any finger ends the gesture outright, so releasing one finger of a pinch
            // does not switch to dragging.
            case 6:
            case 1:
                downPoint.set(0, 0);
                startSpan = 0;
                touchMode = TouchMode.MODE_NONE;
                setIsAdjust(false);
                break;
            case 2:
                if (touchMode == TouchMode.MODE_DRAG) {
                    dragCropRect(event);
                } else if (touchMode == TouchMode.MODE_SCALE) {
                    scaleCropRect(event);
                    updatePixelRect();
                }
                invalidate();
                break;
            case 5:
                // Scaling starts only when exactly two fingers are down and both are inside the
                // crop; a third finger cancels the gesture.
                if (event.getPointerCount() == 2) {
                    pinchSpacing = TouchGeometry.spacing(event);
                    point0.set(event.getX(0), event.getY(0));
                    point1.set(event.getX(1), event.getY(1));
                    if (cropRect.contains(point0.x, point0.y) && cropRect.contains(point1.x, point1.y)) {
                        scaleStartRect.set(cropRect);
                        startSpan = distance(point0, point1);
                        touchMode = TouchMode.MODE_SCALE;
                    } else {
                        touchMode = TouchMode.MODE_NONE;
                    }
                } else {
                    startSpan = 0;
                    touchMode = TouchMode.MODE_NONE;
                    downPoint.set(0, 0);
                }
                break;
        }
        return true;
    }

    /**
     * Stores the bitmap and ratio but does not rebuild the crop; a null or recycled bitmap leaves
     * everything unchanged.
     */
    public void setBitmapAndRatio(Bitmap bitmap, int ratio_x, int ratio_y) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap = bitmap;
            bitmapRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            cropRatio.set(ratio_x, ratio_y);
        }
    }

    /**
     * Before the first layout this value is read in bitmap pixels; afterwards it replaces the
     * view-coordinate crop without clamping or a redraw.
     */
    public void setCropSelectedRectF(RectF realRectf) {
        if (realRectf != null) {
            cropRect.set(realRectf);
        }
    }

    /**
     * Non-positive values are ignored, so this ratio stays positive for the multiplications above.
     */
    public void setDisplayRatio(float ratio) {
        if (ratio > 0)
            this.displayRatio = ratio;
    }

    /**
     * Can only raise the minimum. Example: setting 50 after 80 keeps 80.
     */
    public void setMinimumCropLength(int px) {
        if (minimumCropLength < px)
            minimumCropLength = px;
    }

    public void setMirror(int direction) {
        rotateView.setMirror(direction);
        mirrorPercent = 100f - mirrorPercent;
        invalidate();
    }

    public void setOnEditCropViewErrorListener(OnEditCropViewErrorListener listener) {
        errorListener = listener;
    }

    public void setOnViewEditCutTouchListener(OnViewEditCutTouchListener listener) {
        try {
            adjustListener = listener;
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }


    /**
     * Sets free cutting and hands RotateView a mutable ARGB_8888 copy, which onSizeChanged later
     * takes as the drawn bitmap.
     */
    public void setTargetBitmap(Bitmap bitmap) {
        setBitmapAndCutMode(bitmap, CutMode.MOED_FREE_CUT);
        rotateView.setOriginalBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }
    /**
     * MODE_ORIGINAL reads bitmapRect before this call replaces it, so its ratio comes from the
     * previously set bitmap.
     */
    public void setBitmapAndCutMode(Bitmap bitmap, CutMode mode) {
        Point ratio = getRatioPoint(mode);
        setBitmapAndRatio(bitmap, (int) ratio.x, (int) ratio.y);
    }

    /**
     * Gesture state for the body: idle, dragging, pinch scaling, or locked so that all touches are
     * ignored.
     */
    private enum TouchMode {
        MODE_NONE,
        MODE_DRAG,
        MODE_SCALE,
        MODE_LOCK
    }

    public enum CutMode {
        MODE_ORIGINAL,// 原始
        MOED_FREE_CUT,// 自由裁剪
        MOED_1_1,// 1:1
        MOED_2_3,// 2:3
        MOED_3_2,// 3:2
        MOED_3_4,// 3:4
        MOED_4_3,// 4:3
        MOED_9_16,// 9:16
        MOED_16_9// 16:9
    }

    /**
     * Brackets a user adjustment; setIsAdjust keeps start and end calls paired.
     */
    public static interface OnViewEditCutTouchListener {
        void onAdjustStart();

        void onAdjustEnd();
    }

    /**
     * Called from resetCropRect when the whole bitmap is at or below the minimum crop length.
     */
    public static interface OnEditCropViewErrorListener {
        void onFullCrop();
    }

}
