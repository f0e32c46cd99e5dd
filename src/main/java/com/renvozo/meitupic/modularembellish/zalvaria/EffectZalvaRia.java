/*
 * Runs an on-image overlay that chooses where a blur goes, in one of three modes held in blurType:
 * an ellipse (1), a band bounded by four parallel lines at an angle (2), or a portrait mode (0)
 * that draws no overlay. A one-finger drag moves center, a two-finger turn rotates the ellipse or
 * band, and a pinch resizes the ellipse axes and the band offsets. Each change clamps the shared
 * state, recomputes the eight line endpoints through ZalvaRiaRenderer.computeLinePoints where the
 * band is affected, and rebuilds the paths and gradient paints that drawEffect paints. On touch
 * up, an ellipse mask bitmap goes to the ZalvaRiaRenderer callback and a blur runs inside a
 * progress dialog; the renderer's preview bitmap then comes back through onBitmapChanged.
 * onBitmapChanged must run before gestures do anything, because it sets the view bounds and, the
 * first time, places center on the first detected face or the bitmap middle.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector;
import com.renvozo.library.uxkit.widget.MtprogressDialog;

import constants.FileConstants;
import screen.ScreenConfig;
import effect.PreviewEffectData;
import effect.PreviewEffect;
import logging.Logger2;

import java.lang.ref.WeakReference;

/**
 * Geometry is kept in bitmap pixels (center, radii, vertexXs/vertexYs) and is shifted into view
 * coordinates only when paths and rects are built, by adding viewInfo's x and y offsets. Two sets
 * of paints and paths exist, and isPreview picks one set for the object's whole life.
 */
public class EffectZalvaRia extends PreviewEffect {
    private Activity activity;
    /**
     * Extra growth, in pixels, that updateRadii adds to the smaller half-axis when it derives
     * innerRadii; adjustSize replaces it with its second argument plus 25.
     */
    private float feather = 75;
    private boolean touching;
    /**
     * Half-axes of the sharp ellipse: index 0 is the vertical half-height and index 1 the
     * horizontal half-width, as used by updateBounds and refreshFaceRects.
     */
    private float[] radii;
    /**
     * Half-axes of the feathered ellipse, derived from radii by updateRadii with the same aspect
     * ratio; it is larger than radii whenever feather is positive.
     */
    private float[] innerRadii;
    /**
     * Stays -1 until createFaceInfo finds a face; then it is the larger of the face's width and
     * height, each scaled by 0.8.
     */
    private float faceSize = -1;
    /**
     * Face width (slot 0) and height (slot 1) in fitted layout pixels; refreshFaceRects falls back
     * to 100 for both radii while either slot is zero.
     */
    private float[] faceSizes = new float[2];
    /**
     * (-1, -1) marks that no face was found; onBitmapChanged checks this before it uses the point
     * as the first center.
     */
    private PointF faceCenter = new PointF(-1, -1);

    /**
     * innerOffset captured when the second finger goes down; each pinch move adds half the change
     * in finger distance to this value, so the result does not pile up across moves.
     */
    private float dragStartOffset = 0;
    /**
     * Copy of radii taken at the second finger's down event; applyDragDelta always adds its deltas
     * to this snapshot.
     */
    private float[] savedRadii;
    private float sizeRatio;

    /**
     * Focus point in bitmap pixels, kept within [0, width] x [0, height] by every path that moves
     * it.
     */
    private PointF center;
    /**
     * True until the first successful onBitmapChanged, which places center once; later bitmap
     * changes keep the user's center.
     */
    private boolean needsInit;

    /**
     * Distance of the outer band lines from center; outerOffset minus innerOffset is the width of
     * the fading strip on each side.
     */
    private float outerOffset;
    private float innerOffset;

    /**
     * Endpoints of four lines, taken in pairs 0-1, 2-3, 4-5 and 6-7; drawEffect strokes each pair,
     * and the path builders use pairs 0-1 and 6-7 as the outer lines and 2-3 and 4-5 as the inner
     * ones.
     */
    private float[] vertexXs;
    private float[] vertexYs;
    /**
     * Band angle in radians; rotateStripAngle keeps it within [0, PI] because a band turned by
     * half a turn looks the same.
     */
    private float angle;

    /**
     * White at alpha 204 of 255, about 80 percent, used where the overlay is strongest; weakColor
     * at alpha 7 is nearly clear.
     */
    private final int strongColor = Color.argb(204, 255, 255, 255);
    private final int weakColor = Color.argb(7, 255, 255, 255);

    private final BlurAlphaMap alphaCurve;

    // Bounds of the displayed bitmap in view coordinates
    private RectF visibleRect;
    /**
     * innerRect bounds the feathered innerRadii ellipse and outerRect bounds the sharp radii
     * ellipse; both are axis-aligned in view coordinates, and rotation is applied later when paths
     * are built or outlines drawn.
     */
    private RectF innerRect;
    private RectF outerRect;

    /**
     * Preview-mode shapes and paints, created only when isPreview is set and left null otherwise.
     */
    private Path maskPath;
    private Path ringPath;
    private Path circlePath;

    private Paint outerCirclePaint;
    private Paint ringPaint;
    private Paint innerCirclePaint;

    /**
     * The canvas is turned by 360 minus this value in degrees, so a positive value turns the
     * ellipse counterclockwise on screen.
     */
    private float radialAngle;  // 弧度

    /**
     * Non-preview shapes and paints, created only when isPreview is false and left null otherwise.
     */
    private Paint maskPaint;
    private Paint ringGradientPaint;
    private Path overlayMaskPath;
    private Path overlayRingPath;

    // 条形
    private Paint topStripPaint;
    private Paint bottomStripPaint;
    private Path stripPathA;
    private Path stripPathB;
    private Path stripPathC;
    private Path stripPathD;

    /**
     * 1 selects the ellipse, 2 the band and 0 the portrait blur; drawEffect draws nothing for 0,
     * and doBlur makes no renderer call for any other value.
     */
    private int blurType;

    /**
     * Outline paint shared by both modes: white, 2 dp wide, used for the ellipse ovals and the
     * band lines.
     */
    private Paint strokePaint;
    private boolean isPreview;
    /**
     * Density-scaled sizes in pixels: 10 dp, 25 dp and 10 dp. At density 3 they are 30, 75 and 30,
     * so the band starts at innerOffset 30 and outerOffset 105.
     */
    private int minRadius;
    private int radiusDelta;
    private int minSpacing;
    private ZalvaRiaRenderer callback;

    /**
     * Held weakly; while it is null, onBitmapChanged ignores every bitmap, and a cleared reference
     * only loses the face lookup and the preview-width ratio.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;

    /**
     * Last mask made by createScaledMask; recycleMask releases it.
     */
    private Bitmap previewBitmap;

    /**
     * Gets the view bounds in onBitmapChanged; for each region it takes four line endpoints and a
     * flag, and buildSplitPath returns the polygon corners or null.
     */
    private RectEdgeHelper pathBuilder;

    public EffectZalvaRia(@NonNull Activity activity,
                            @NonNull CompoundEffectPreview preview,
                            @NonNull ZalvaRiaRenderer callback,
                            @NonNull BlurAlphaMap alphaCurve,
                            @Nullable WeakReference<ImageProcessProcedure> procedureRef,
                            boolean isForPreview) {
        // isPreview must be assigned before initPaints runs, since that flag decides which paints
        // and paths are allocated; density comes from the base class.
        super(preview);
        this.blurType = 1;
        this.touching = false;
        this.needsInit = true;
        this.angle = 0;

        this.visibleRect = new RectF();
        this.innerRect = new RectF();
        this.outerRect = new RectF();

        this.savedRadii = new float[3];
        this.radii = new float[3];
        this.innerRadii = new float[3];

        this.vertexXs = new float[8];
        this.vertexYs = new float[8];
        this.center = new PointF(-1, -1);
        this.activity = activity;
        this.callback = callback;
        this.alphaCurve = alphaCurve;
        this.isPreview = isForPreview;
        this.procedureRef = procedureRef;

        // Both offsets start from minRadius, so the first band is radiusDelta wide.
        this.minRadius = (int) (10 * density);
        this.radiusDelta = (int) (25 * density);
        this.minSpacing = (int) (10 * density);
        this.innerOffset = this.minRadius;
        // The ellipse radii stay zero until refreshFaceRects or a pinch fills them, and
        // buildRadialPaths and createScaledMask skip work while the feathered radii are not
        // positive.
        this.outerOffset = this.minRadius + this.radiusDelta;

        initPaints();
        this.pathBuilder = new RectEdgeHelper();
    }

    /**
     * A null bitmap counts as 0 by 0 and gives 0; otherwise the result is the shorter side, so
     * 1080 by 1440 gives 1080.
     */
    public static int getMinSide(Bitmap bitmap) {
        int width = bitmap != null ? bitmap.getWidth() : 0;
        int height = bitmap != null ? bitmap.getHeight() : 0;
        return width > height ? height : width;
    }

    /**
     * Returns the direction from the first point to the second in [0, 2PI), measured with screen y
     * growing downward, so straight up is PI/2. From (0,0), (1,-1) gives PI/4, (-1,-1) gives 3PI/4
     * and (1,1) gives 7PI/4. Identical points give NaN.
     */
    private float calcAngle(float x1, float y1, float x2, float y2) {
        float ret = 0;
        if ((x2 > x1) && (y2 < y1)) {
            ret = (float) Math.atan((double) Math.abs(y2 - y1) / Math.abs(x2 - x1));
        } else if (x2 < x1 && y2 < y1) {
            ret = (float) (Math.PI - Math.atan((double) Math.abs(y2 - y1) / Math.abs(x2 - x1)));

        } else if (x2 < x1 && y2 > y1) {
            ret = (float) (Math.atan((double) Math.abs(y2 - y1) / Math.abs(x2 - x1))
                    + Math.PI);
        } else if (x2 > x1 && y2 > y1) {
            ret = (float) (2 * Math.PI - Math.atan((double) Math.abs(y2 - y1)
                    / Math.abs(x2 - x1)));
        } else if (x2 == x1 && y2 < y1) {
            ret = (float) (Math.PI / 2);
        } else if (x2 == x1 && y2 > y1) {
            ret = (float) (3 * Math.PI / 2);
        } else if (y2 == y1 && x2 < x1) {
            ret = (float) (Math.PI);
        } else if (y2 == y1 && x2 > x1) {
            return 0;
        } else {
            ret = Float.NaN;
        }
        return ret;
    }

    /**
     * Resets the ellipse to the detected face size, or to 100 by 100 pixels without one, then
     * derives the feathered radii, rebuilds both rects and pushes a fresh mask. setParams calls
     * this, so setting band parameters also resets the ellipse.
     */
    private void refreshFaceRects() {
        if (viewInfo != null && radii != null && faceSizes != null && center != null) {
            if (faceSizes[0] == 0 || faceSizes[1] == 0) {
                radii[0] = 100;
                radii[1] = 100;
            } else {
                radii[0] = faceSizes[0];
                radii[1] = faceSizes[1];
            }
            updateRadii();

            float offsetX = viewInfo.getOffsetX();
            float offsetY = viewInfo.getOffsetY();

            float centerX = center.x + offsetX;
            float centerY = center.y + offsetY;

            outerRect.set(centerX - radii[1], centerY - radii[0], centerX + radii[1], centerY
                    + radii[0]);
            innerRect.set(centerX - innerRadii[1], centerY - innerRadii[0], centerX + innerRadii[1], centerY
                    + innerRadii[0]);

            // updateMask reads innerRadii and radii, so it has to come after updateRadii and the
            // rect updates.
            updateMask();
        }
    }

    /**
     * Only one of the two shape sets is allocated, chosen by isPreview; drawEffect and
     * refreshShapes use the same flag, so the unallocated set is never touched.
     */
    private void initPaints() {
        if (isPreview) {
            this.outerCirclePaint = new Paint();
            this.outerCirclePaint.setStyle(Paint.Style.FILL);
            this.outerCirclePaint.setFilterBitmap(true);
            this.outerCirclePaint.setAntiAlias(true);
            this.maskPath = new Path();

            this.ringPaint = new Paint();
            this.ringPaint.setStyle(Paint.Style.FILL);
            this.ringPaint.setFilterBitmap(true);
            this.ringPaint.setAntiAlias(true);
            this.ringPath = new Path();

            this.innerCirclePaint = new Paint();
            this.innerCirclePaint.setStyle(Paint.Style.FILL);
            this.innerCirclePaint.setFilterBitmap(true);
            this.innerCirclePaint.setAntiAlias(true);
            this.circlePath = new Path();
        } else {
            this.maskPaint = new Paint();
            this.maskPaint.setStyle(Paint.Style.FILL);
            this.maskPaint.setColor(this.strongColor);
            this.maskPaint.setFilterBitmap(true);
            this.maskPaint.setAntiAlias(true);

            this.overlayMaskPath = new Path();
            this.stripPathA = new Path();
            this.stripPathB = new Path();

            this.ringGradientPaint = new Paint();
            this.ringGradientPaint.setStyle(Paint.Style.FILL);
            this.ringGradientPaint.setFilterBitmap(true);
            this.ringGradientPaint.setAntiAlias(true);
            this.overlayRingPath = new Path();

            this.topStripPaint = new Paint();
            this.topStripPaint.setStyle(Paint.Style.FILL);
            this.topStripPaint.setFilterBitmap(true);
            this.topStripPaint.setAntiAlias(true);
            this.stripPathC = new Path();

            this.bottomStripPaint = new Paint();
            this.bottomStripPaint.setStyle(Paint.Style.FILL);
            this.bottomStripPaint.setFilterBitmap(true);
            this.bottomStripPaint.setAntiAlias(true);
            this.stripPathD = new Path();
        }

        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setFilterBitmap(true);
        this.strokePaint.setAntiAlias(true);
        // Two density-independent pixels, cut to whole pixels by the int cast.
        int stroke = (int) (ScreenConfig.density * 2);

        this.strokePaint.setStrokeWidth(stroke);
    }

    /**
     * Maps the first face from the processed bitmap into the size the image takes when fitted
     * inside detailLayout. Its center becomes a fraction of the bitmap size and is scaled by the
     * fitted width and height. Example: a 4000 by 3000 bitmap in a 1080 by 1440 layout fits at
     * 1080 by 810, so a face centered at (2000, 1500) lands at (540, 405).
     */
    private void createFaceInfo(@Nullable ImageProcessProcedure procedure) {
        if (procedure == null) return;
        int mPicWidth = detailLayout.getMeasuredWidth();
        int mPicHeight = detailLayout.getMeasuredHeight();
        try {
            float centerX, centerY;
            RectF mFaceRect = procedure.mProcessPipeline.getFaceData().getFaceFeaturesOriginal()
                    .get(0).faceBounds;
            // Works on a new RectF built from the face bounds rather than on the rect held by the
            // face data.
            mFaceRect = new RectF(mFaceRect.left, mFaceRect.top, mFaceRect.right, mFaceRect.bottom);

            NativeBitmap bitmap = procedure.mProcessPipeline.fetch(ImageState.PROCESSED);
            if (!BitmapUtil.isBitmapValid(bitmap)) return;
            centerX = mFaceRect.centerX() / bitmap.getWidth();
            centerY = mFaceRect.centerY() / bitmap.getHeight();
            int layoutLeft;
            int layoutTop;
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            // A bitmap taller in proportion than the layout fills the height; otherwise it fills
            // the width. Despite their names, layoutLeft and layoutTop hold the fitted width and
            // height.
            if (originalHeight * 1.0f / originalWidth > mPicHeight * 1.0f / mPicWidth) {
                // 高度撑满情形
                layoutLeft = (int) (originalWidth * mPicHeight / (float) originalHeight);
                layoutTop = mPicHeight;
            } else {
                layoutTop = (int) (originalHeight * mPicWidth / (float) originalWidth);
                layoutLeft = mPicWidth;
            }
            this.faceCenter.set(layoutLeft * centerX, layoutTop * centerY);

            float faceWidth = mFaceRect.width() / bitmap.getWidth();
            float faceHeight = mFaceRect.height() / bitmap.getHeight();
            float scaledFaceWidth = faceWidth * layoutLeft;

            // An 800 by 600 face in that 4000 by 3000 example is 0.2 by 0.2 of the bitmap, so 216
            // by 162 fitted pixels, and faceSize is max(172.8, 129.6) = 172.8.
            this.faceSize = Math.max(scaledFaceWidth * 0.8f, layoutTop * faceHeight * 0.8f);
            this.faceSizes[0] = scaledFaceWidth;
            this.faceSizes[1] = faceHeight * layoutTop;

        } catch (Throwable e) {
            Logger2.error("EffectZalvaRia", e);

        }
    }

    /**
     * Posts an invalidate, so it can be called from outside the UI thread; onTouchUp hands it to
     * doBlur as the after-blur callback.
     */
    private void invalidateView() {
        this.detailLayout.postInvalidate();
    }

    /**
     * Pinch resize. scale is half the change in finger distance, and the finger direction (dX/dC,
     * dY/dC) is projected onto the ellipse axes turned by radialAngle, so a stretch along an axis
     * grows that axis. Example: radialAngle 0, fingers level, distance 200 to 300: scale 50,
     * heightCandidate 50, widthCandidate 0, and savedRadii {80, 120} become {80, 170}, widening
     * the horizontal half-axis.
     */
    private void applyDragDelta(float tentativeOffset, TouchGestureDetector.TouchState state) {
        float dC = state.getDistance();
        float dC0 = state.getInitialDistance();

        float originalDistance = dC0;
        float newDistance = dC;

        float[] tempArray = new float[3];

        tempArray[0] = this.radii[0];
        tempArray[1] = this.radii[1];
        tempArray[2] = this.radii[2];

        float heightCandidate = 0.0F;
        float widthCandidate = 0.0F;

        float scale = (newDistance - originalDistance) / 2.0F;
        float dY = state.getDeltaYAbs();
        float dX = state.getDeltaXAbs();
        double hDiagonalCompRel = dY / dC;
        double wDiagonalCompRel = dX / dC;

        PointF pt = state.getPointer1();
        PointF tp = state.getPointer2();

        // The angle is taken from the leftmost finger to the other one, so it falls in the
        // upper-right or lower-right half. The two branches below swap between radialAngle and its
        // complement for these cases.
        float angle = Math.min(pt.x, tp.x) == pt.x ? calcAngle(pt.x, pt.y, tp.x, tp.y) : calcAngle(tp.x, tp.y, pt.x, pt.y);

        if (angle <= Math.PI / 2) {
            double theta = (double) this.radialAngle;
            heightCandidate = (float) ((double) scale * Math.abs(wDiagonalCompRel * Math.cos(theta) + hDiagonalCompRel * Math.sin(theta)));
            widthCandidate = (float) ((double) scale * Math.abs(wDiagonalCompRel * Math.sin(theta) - hDiagonalCompRel * Math.cos(theta)));
        } else {
            float mRadian = (float) (Math.PI / 2.0d - (double) this.radialAngle);
            widthCandidate = (float) ((double) scale * Math.abs(wDiagonalCompRel * Math.cos((double) mRadian) + hDiagonalCompRel * Math.sin((double) mRadian)));
            heightCandidate = (float) ((double) scale * Math.abs(wDiagonalCompRel * Math.sin((double) mRadian) - hDiagonalCompRel * Math.cos((double) mRadian)));
        }

        // Candidates are added to the snapshot from the pointer-down event, not to the current
        // radii, so repeated move events do not compound.
        tempArray[0] = this.savedRadii[0] + widthCandidate;
        tempArray[1] = this.savedRadii[1] + heightCandidate;
        if (tempArray[0] < minSpacing) {
            tempArray[0] = minSpacing;
        }

        if (tempArray[1] < minSpacing) {
            tempArray[1] = minSpacing;
        }

        float horizontal = ScreenInfo.getInstance().getLongSide();
        float vertical = ScreenInfo.getInstance().getShortSide();

        // Caps both half-axes at the distance from center to the nearest edge of a screen-sized
        // box, with the screen's short side used as the width. With center (300, 500) on a 1080 by
        // 1920 screen, the cap is min(300, 780, 500, 1420) = 300.
        float minRadiusThreshold = Math.min(Math.min(this.center.x, vertical - this.center.x), Math.min(this.center.y, horizontal - this.center.y));

        if (tempArray[0] > minRadiusThreshold) {
            tempArray[0] = minRadiusThreshold;
        }
        if (tempArray[1] > minRadiusThreshold) {
            tempArray[1] = minRadiusThreshold;
        }

        setRadiiAndVertices(tentativeOffset, tempArray);
    }

    /**
     * Recomputes only innerRadii; the caller must rebuild shapes afterwards for the change to
     * show.
     */
    private void setFeather(float fc) {
        this.feather = fc;
        this.updateRadii();
    }

    /**
     * Grows the shorter half-axis by feather times (2 - 1.5E), where E is 1 minus the squared axis
     * ratio, and scales the longer one to keep the same ratio. Example: radii {100, 200} with
     * feather 75 give E 0.75 and innerRadii {165.625, 331.25}; equal radii of 100 give 250 for
     * both.
     */
    private void updateRadii() {
        float mL0 = Math.max(radii[0], radii[1]);
        float mL1 = Math.min(radii[0], radii[1]);
        double E = 1 - Math.pow(mL1, 2) / Math.pow(mL0, 2);

        // innerEllipse*****************************************************************************

        if (mL1 == radii[0]) {
            innerRadii[1] = (float) Math.sqrt(Math.pow(innerRadii[0] = (float) (mL1 + feather * (2 - 1.5 * E)), 2) / (1 - E));
        } else {
            innerRadii[0] = (float) Math.sqrt(Math.pow(innerRadii[1] = (float) (mL1 + feather * (2 - 1.5 * E)), 2) / (1 - E));
        }
        // Also folds a negative radialAngle into the positive range by adding a full turn.
        if (radialAngle < 0) {
            radialAngle = (float) (radialAngle + Math.PI * 2);
        }
    }

    /**
     * Applies a new inner band offset and new ellipse radii together. The offset is clamped to
     * [minSpacing, getMaxRadius()], and the outer offset moves by the same amount, so the band
     * width is kept: inner 30, outer 105, new 50 gives outer 125. The given radii array is changed
     * in place by the minSpacing clamp.
     */
    private void setRadiiAndVertices(float tentativeOffset, float[] radii) {

        if (bitmap == null) {
            return;
        }

        float offsetModified = tentativeOffset;
        if (offsetModified < this.minSpacing) {
            offsetModified = this.minSpacing;
        } else if (offsetModified > getMaxRadius()) {
            offsetModified = getMaxRadius();
        }

        if (this.center.x < 0) {
            this.center.x = 0;
        } else if (this.center.x > this.bitmap.getWidth()) {
            this.center.x = this.bitmap.getWidth();
        }

        if (this.center.y < 0) {
            this.center.y = 0;
        } else if (this.center.y > this.bitmap.getHeight()) {
            this.center.y = this.bitmap.getHeight();
        }

        outerOffset = outerOffset - innerOffset + offsetModified;

        innerOffset = offsetModified;
        // The renderer is told the new offsets before the line endpoints are recomputed from them.
        callback.setBlurRadius(innerOffset, outerOffset);
        for (int i = 0; i < 3; i++) {
            if (radii[i] < this.minSpacing) {
                radii[i] = this.minSpacing;
            }
        }
        // innerRadii is first set equal to radii as a starting value; updateRadii then replaces
        // its first two slots with the feathered sizes.
        for (int i = 0; i < 3; i++) {
            this.radii[i] = radii[i];
            this.innerRadii[i] = radii[i];
        }

        updateRadii();

        ZalvaRiaRenderer.computeLinePoints(this.vertexXs, this.vertexYs, this.center.x,
                this.center.y, this.angle, this.innerOffset, this.outerOffset,
                this.bitmap.getWidth(), this.bitmap.getHeight());

        this.refreshShapes();
    }

    /**
     * The bitmap's shorter side, but never below minRadius; with no bitmap it returns minRadius.
     */
    private float getMaxRadius() {
        float minimalSide = getMinSide(bitmap);
        return minimalSide > this.minRadius ? minimalSide : this.minRadius;
    }

    /**
     * updateBounds has to come first because both path builders read outerRect and innerRect.
     * Without viewInfo nothing is rebuilt; without detailLayout only the rects are updated.
     */
    private void refreshShapes() {
        if (viewInfo == null) {
            return;
        }
        updateBounds();
        if (detailLayout == null) {
            return;
        }

        if (isPreview) {
            buildRadialPaths();
        } else {
            buildStripPaths();
        }
    }

    /**
     * Moves center by the finger delta and clamps it to the bitmap; the return value tells
     * onTouchMove whether anything changed, and a zero delta skips all recomputation.
     */
    private boolean translateCenter(float x, float y) {
        if (bitmap == null) {
            return false;
        }

        boolean shouldUpdate = x != 0 || y != 0;
        if (shouldUpdate) {
            center.x += x;
            center.y += y;

            if (this.center.x < 0) {
                this.center.x = 0;
            } else if (this.center.x > this.bitmap.getWidth()) {
                this.center.x = this.bitmap.getWidth();
            }

            if (this.center.y < 0) {
                this.center.y = 0;
            } else if (this.center.y > this.bitmap.getHeight()) {
                this.center.y = this.bitmap.getHeight();
            }

            ZalvaRiaRenderer.computeLinePoints(this.vertexXs, this.vertexYs, this.center.x,
                    this.center.y, this.angle, this.innerOffset, this.outerOffset,
                    this.bitmap.getWidth(), this.bitmap.getHeight());

            this.refreshShapes();
        }
        return shouldUpdate;

    }

    /**
     * Preview-mode builder. maskPath is the visible rect with the rotated sharp ellipse cut out
     * (EVEN_ODD), ringPath and circlePath are polygons on the two inner band lines, and the three
     * paints get gradients. It exits early until innerRadii are positive, which also avoids
     * dividing by zero in the gradient math below.
     */
    private void buildRadialPaths() {
        if (viewInfo == null) {
            return;
        }

        if (innerRadii[1] <= 0 || innerRadii[0] <= 0) {
            return;
        }

        float offsetX = viewInfo.getOffsetX();
        float offsetY = viewInfo.getOffsetY();

        maskPath.reset();

        maskPath.addRect(new RectF(visibleRect), Path.Direction.CCW);
        Path ovalPath = new Path();
        ovalPath.addOval(outerRect, Path.Direction.CW);
        Matrix matrix = new Matrix();
        // Turns the oval about center in view coordinates by the same amount drawEffect uses for
        // the outlines, so fill and outline line up.
        matrix.postRotate(360 - (float) Math.toDegrees((double) radialAngle), center.x + offsetX, center.y + offsetY);
        ovalPath.transform(matrix);
        maskPath.addPath(ovalPath);
        maskPath.close();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        if (pathBuilder != null) {
            ringPath.reset();
            circlePath.reset();
            PointF[] pointArr;
            int rectPart;
            pathBuilder.setPoints(vertexXs[2] + offsetX, vertexYs[2] + offsetY,
                    vertexXs[3] + offsetX, vertexYs[3] + offsetY,
                    vertexXs[4] + offsetX, vertexYs[4] + offsetY,
                    vertexXs[5] + offsetX, vertexYs[5] + offsetY, true);

            rectPart = pathBuilder.computeEdgeFlags();

            pointArr = pathBuilder.buildSplitPath(rectPart);
            if (pointArr != null) {
                ringPath.moveTo(pointArr[0].x, pointArr[0].y);
                ringPath.lineTo(pointArr[1].x, pointArr[1].y);
                ringPath.lineTo(pointArr[2].x, pointArr[2].y);
                // The polygon has three, four or five corners, which the switch joins in order
                // before the path closes back at the first.
                switch (pointArr.length) {
                    case 5:
                        ringPath.lineTo(pointArr[3].x, pointArr[3].y);
                        ringPath.lineTo(pointArr[4].x, pointArr[4].y);
                        break;
                    case 4:
                        ringPath.lineTo(pointArr[3].x, pointArr[3].y);
                        break;
                    case 3:
                        break;
                }
                ringPath.lineTo(pointArr[0].x, pointArr[0].y);
            }
            ringPath.close();
            ringPath.setFillType(Path.FillType.WINDING);
            pathBuilder.setPoints(vertexXs[4] + offsetX, vertexYs[4] + offsetY,
                    vertexXs[5] + offsetX, vertexYs[5] + offsetY,
                    vertexXs[2] + offsetX, vertexYs[2] + offsetY,
                    vertexXs[3] + offsetX, vertexYs[3] + offsetY, false);
            rectPart = pathBuilder.computeEdgeFlags();
            pointArr = pathBuilder.buildSplitPath(rectPart);
            if (pointArr != null) {
                circlePath.moveTo(pointArr[0].x, pointArr[0].y);
                circlePath.lineTo(pointArr[1].x, pointArr[1].y);
                circlePath.lineTo(pointArr[2].x, pointArr[2].y);
                switch (pointArr.length) {
                    case 5:
                        circlePath.lineTo(pointArr[3].x, pointArr[3].y);
                        circlePath.lineTo(pointArr[4].x, pointArr[4].y);
                        break;
                    case 4:
                        circlePath.lineTo(pointArr[3].x, pointArr[3].y);
                        break;
                    case 3:
                        break;
                }
                circlePath.lineTo(pointArr[0].x, pointArr[0].y);
            }
            circlePath.close();
            circlePath.setFillType(Path.FillType.WINDING);
        }

        // Radial gradient from center to the larger feathered half-axis: clear at the center,
        // still clear (alpha 0 white) at the sharp-ellipse fraction r0Ratio, then up to 80 percent
        // white at the feathered edge, held beyond it by CLAMP. With radii {100, 200} and
        // innerRadii {165.625, 331.25}, r0Ratio is 100 / 165.625, about 0.604.
        float maxInnerRadius = Math.max(innerRadii[0], innerRadii[1]);
        int[] colorsOuterCircle = {Color.TRANSPARENT, 0xFFFFFF, 0xCCFFFFFF};
        float r0Ratio = innerRadii[0] > innerRadii[1] ? (radii[1] / innerRadii[1]) : radii[0] / innerRadii[0];
        float[] offsetsOuterCircle = {0.0f, r0Ratio, 1.0f};
        Shader shader = new RadialGradient(center.x + offsetX, center.y + offsetY,
                Math.max(innerRadii[1], innerRadii[0]), colorsOuterCircle, offsetsOuterCircle
                , Shader.TileMode.CLAMP);

        // The circular gradient is squashed to the feathered ellipse: in that example scaleX is 1
        // and scaleY 0.5, giving 331.25 by 165.6. It is then rotated like the oval path.
        float scaleX = innerRadii[1] / maxInnerRadius;
        float scaleY = innerRadii[0] / maxInnerRadius;
        Matrix matrix1 = new Matrix();
        matrix1.setScale(scaleX, scaleY, center.x + offsetX, center.y + offsetY);
        matrix1.postRotate(360 - (float) Math.toDegrees((double) radialAngle), center.x + offsetX, center.y + offsetY);

        shader.setLocalMatrix(matrix1);
        outerCirclePaint.setShader(shader);

        boolean horizontalTranformation = false;

        // Angles below PI/2, or within 0.01 of it, are treated as one orientation and the rest are
        // mirrored with PI - angle. This gives the sign of the x shift that points from a band
        // line toward the outer side.
        float angleGenericResult1 = (float) (angle - Math.PI / 2.0f);
        if (angle < (Math.PI / 2.0f) || (-0.01f < angleGenericResult1 && angleGenericResult1 < 0.01f)) {
            horizontalTranformation = true;
        }
        float angleGenericResult2 = horizontalTranformation ? angle : (float) (Math.PI - angle);
        // The shift has length outerOffset - innerOffset. With angle 0 and a 75-pixel band, it is
        // (0, 75).
        double XAxisHorizontalOffset = (outerOffset - innerOffset) * Math.sin((double) angleGenericResult2);
        double YAxisLongitudinalOffset = (outerOffset - innerOffset) * Math.cos((double) angleGenericResult2);
        // Fades from nearly clear at the point one band width from vertex 0 up to strong white at
        // vertex 0, clamped past both ends.
        Shader shaderRing1 = new LinearGradient(
                horizontalTranformation ? vertexXs[0] + (float) XAxisHorizontalOffset + offsetX
                        : vertexXs[0] - (float) XAxisHorizontalOffset + offsetX,
                vertexYs[0] + (float) YAxisLongitudinalOffset + offsetY,
                vertexXs[0] + offsetX,
                vertexYs[0] + offsetY,
                weakColor, strongColor, Shader.TileMode.CLAMP);

        ringPaint.setShader(shaderRing1);

        // Same fade for vertex 6, with the shift taken the other way so the second gradient
        // mirrors the first.
        Shader shaderRing2 = new LinearGradient(
                horizontalTranformation ? vertexXs[6] - (float) XAxisHorizontalOffset + offsetX
                        : vertexXs[6] + (float) XAxisHorizontalOffset + offsetX,
                vertexYs[6] - (float) YAxisLongitudinalOffset + offsetY,
                vertexXs[6] + offsetX,
                vertexYs[6] + offsetY,
                weakColor, strongColor, Shader.TileMode.CLAMP);
        innerCirclePaint.setShader(shaderRing2);
    }

    /**
     * Non-preview builder. overlayMaskPath is the visible rect without the sharp ellipse,
     * overlayRingPath is the ring between the sharp and feathered ellipses (EVEN_ODD), and four
     * band polygons are made. The ellipses here are not rotated by radialAngle.
     */
    private void buildStripPaths() {
        if (viewInfo == null) {
            return;
        }
        float offsetX = viewInfo.getOffsetX();
        float offsetY = viewInfo.getOffsetY();

        this.overlayMaskPath.reset();
        this.overlayRingPath.reset();

        this.overlayMaskPath.addRect(new RectF(this.visibleRect), Path.Direction.CCW);
        this.overlayMaskPath.addOval(this.outerRect, Path.Direction.CW);
        this.overlayMaskPath.close();
        this.overlayMaskPath.setFillType(Path.FillType.EVEN_ODD);

        this.overlayRingPath.addOval(this.outerRect, Path.Direction.CW);
        this.overlayRingPath.addOval(this.innerRect, Path.Direction.CW);
        this.overlayRingPath.close();
        this.overlayRingPath.setFillType(Path.FillType.EVEN_ODD);

        if (pathBuilder != null) {
            stripPathA.reset();
            stripPathB.reset();
            stripPathC.reset();
            stripPathD.reset();
            PointF[] borderedRect = null;
            int rectPart = 0;
            pathBuilder.setPoints(vertexXs[0] + offsetX, vertexYs[0] + offsetY,
                    vertexXs[1] + offsetX, vertexYs[1] + offsetY,
                    vertexXs[6] + offsetX, vertexYs[6] + offsetY,
                    vertexXs[7] + offsetX, vertexYs[7] + offsetY, true);

            rectPart = pathBuilder.computeEdgeFlags();

            borderedRect = pathBuilder.buildSplitPath(rectPart);
            if (borderedRect != null) {
                stripPathA.moveTo(borderedRect[0].x, borderedRect[0].y);
                stripPathA.lineTo(borderedRect[1].x, borderedRect[1].y);
                stripPathA.lineTo(borderedRect[2].x, borderedRect[2].y);
                switch (borderedRect.length) {
                    case 5:
                        stripPathA.lineTo(borderedRect[3].x, borderedRect[3].y);
                        stripPathA.lineTo(borderedRect[4].x, borderedRect[4].y);
                        break;
                    case 4:
                        stripPathA.lineTo(borderedRect[3].x, borderedRect[3].y);
                        break;
                    case 3:
                        break;
                }
                stripPathA.lineTo(borderedRect[0].x, borderedRect[0].y);
            }
            stripPathA.close();
            stripPathA.setFillType(Path.FillType.WINDING);

            pathBuilder.setPoints(vertexXs[6] + offsetX, vertexYs[6] + offsetY,
                    vertexXs[7] + offsetX, vertexYs[7] + offsetY,
                    vertexXs[0] + offsetX, vertexYs[0] + offsetY,
                    vertexXs[1] + offsetX, vertexYs[1] + offsetY, false);
            rectPart = pathBuilder.computeEdgeFlags();
            borderedRect = pathBuilder.buildSplitPath(rectPart);
            if (borderedRect != null) {
                stripPathB.moveTo(borderedRect[0].x, borderedRect[0].y);
                stripPathB.lineTo(borderedRect[1].x, borderedRect[1].y);
                stripPathB.lineTo(borderedRect[2].x, borderedRect[2].y);
                switch (borderedRect.length) {
                    case 5:
                        stripPathB.lineTo(borderedRect[3].x, borderedRect[3].y);
                        stripPathB.lineTo(borderedRect[4].x, borderedRect[4].y);
                        break;
                    case 4:
                        stripPathB.lineTo(borderedRect[3].x, borderedRect[3].y);
                        break;
                    case 3:
                        break;
                }
                stripPathB.lineTo(borderedRect[0].x, borderedRect[0].y);
            }
            stripPathB.close();
            stripPathB.setFillType(Path.FillType.WINDING);

            pathBuilder.setPoints(vertexXs[2] + offsetX, vertexYs[2] + offsetY,
                    vertexXs[3] + offsetX, vertexYs[3] + offsetY,
                    vertexXs[4] + offsetX, vertexYs[4] + offsetY,
                    vertexXs[5] + offsetX, vertexYs[5] + offsetY, true);

            rectPart = pathBuilder.computeEdgeFlags();

            borderedRect = pathBuilder.buildSplitPath(rectPart);
            if (borderedRect != null) {
                stripPathC.moveTo(borderedRect[0].x, borderedRect[0].y);
                stripPathC.lineTo(borderedRect[1].x, borderedRect[1].y);
                stripPathC.lineTo(borderedRect[2].x, borderedRect[2].y);
                switch (borderedRect.length) {
                    case 5:
                        stripPathC.lineTo(borderedRect[3].x, borderedRect[3].y);
                        stripPathC.lineTo(borderedRect[4].x, borderedRect[4].y);
                        break;
                    case 4:
                        stripPathC.lineTo(borderedRect[3].x, borderedRect[3].y);
                        break;
                    case 3:
                        break;
                }
                stripPathC.lineTo(borderedRect[0].x, borderedRect[0].y);
            }
            stripPathC.close();
            stripPathC.setFillType(Path.FillType.WINDING);

            pathBuilder.setPoints(vertexXs[4] + offsetX, vertexYs[4] + offsetY,
                    vertexXs[5] + offsetX, vertexYs[5] + offsetY,
                    vertexXs[2] + offsetX, vertexYs[2] + offsetY,
                    vertexXs[3] + offsetX, vertexYs[3] + offsetY, false);
            rectPart = pathBuilder.computeEdgeFlags();
            borderedRect = pathBuilder.buildSplitPath(rectPart);
            if (borderedRect != null) {
                stripPathD.moveTo(borderedRect[0].x, borderedRect[0].y);
                stripPathD.lineTo(borderedRect[1].x, borderedRect[1].y);
                stripPathD.lineTo(borderedRect[2].x, borderedRect[2].y);
                switch (borderedRect.length) {
                    case 5:
                        stripPathD.lineTo(borderedRect[3].x, borderedRect[3].y);
                        stripPathD.lineTo(borderedRect[4].x, borderedRect[4].y);
                        break;
                    case 4:
                        stripPathD.lineTo(borderedRect[3].x, borderedRect[3].y);
                        break;
                    case 3:
                        break;
                }
                stripPathD.lineTo(borderedRect[0].x, borderedRect[0].y);
            }
            stripPathD.close();
            stripPathD.setFillType(Path.FillType.WINDING);

        }
        // Radius is outerOffset, the band offset, not an ellipse size; the gradient runs from
        // clear at center to strong white at that distance.
        Shader shader1 = new RadialGradient(center.x + offsetX, center.y + offsetY, outerOffset, Color.argb(0, 255, 255, 255), strongColor, Shader.TileMode.CLAMP);

        ringGradientPaint.setShader(shader1);

        boolean horizontalTranformation = false;

        float angleGenericResult1 = (float) (angle - Math.PI / 2.0f);
        if (angle < (Math.PI / 2.0f) || (-0.01f < angleGenericResult1 && angleGenericResult1 < 0.01f)) {
            horizontalTranformation = true;
        }
        float angleGenericResult2 = horizontalTranformation ? angle : (float) (Math.PI - angle);
        double XAxisHorizontalOffset = (outerOffset - innerOffset) * Math.sin((double) angleGenericResult2);
        double YAxisLongitudinalOffset = (outerOffset - innerOffset) * Math.cos((double) angleGenericResult2);
        Shader shaderRing1 = new LinearGradient(
                horizontalTranformation ? vertexXs[0] + (float) XAxisHorizontalOffset + offsetX
                        : vertexXs[0] - (float) XAxisHorizontalOffset + offsetX,
                vertexYs[0] + (float) YAxisLongitudinalOffset + offsetY,
                vertexXs[0] + offsetX,
                vertexYs[0] + offsetY,
                weakColor, strongColor, Shader.TileMode.CLAMP);

        // topStripPaint fills strip C and bottomStripPaint fills strip D in drawEffect; strips A
        // and B use the solid maskPaint.
        topStripPaint.setShader(shaderRing1);

        Shader shaderRing2 = new LinearGradient(
                horizontalTranformation ? vertexXs[6] - (float) XAxisHorizontalOffset + offsetX
                        : vertexXs[6] + (float) XAxisHorizontalOffset + offsetX,
                vertexYs[6] - (float) YAxisLongitudinalOffset + offsetY,
                vertexXs[6] + offsetX,
                vertexYs[6] + offsetY,
                weakColor, strongColor, Shader.TileMode.CLAMP);
        bottomStripPaint.setShader(shaderRing2);
    }

    /**
     * Adds the rotation delta, folds the result into [0, PI] with one half-turn correction, and
     * snaps to 0 or PI/2 within PI/30 (6 degrees). A snap sets alignedAngle[0], which onTouchMove
     * uses to end the rotation. Example: 1.5 + 0.05 = 1.55 is 0.021 from PI/2, so it snaps to
     * PI/2. Returns false for a zero delta or with no bitmap.
     */
    private boolean rotateStripAngle(float angle, boolean[] alignedAngle) {
        if (bitmap == null) {
            return false;
        }
        boolean ret = false;
        if (angle != 0) {
            ret = true;
        }
        if (ret) {
            double horizon = Math.PI / 2.0;
            this.angle += angle;
            // 水平对称
            if (this.angle < 0) {
                this.angle += Math.PI;
            } else if (this.angle > Math.PI) {
                this.angle -= Math.PI;
            }

            // Snap to horizontal or vertical within 6 degrees
            if ((Math.PI - this.angle) <= (float) (Math.PI / 30.0f)) {
                this.angle = 0;
                alignedAngle[0] = true;
            } else if (this.angle <= (float) (Math.PI / 30f)) {
                this.angle = 0;
                alignedAngle[0] = true;
            } else if (Math.abs(horizon - this.angle) <= (float) (Math.PI / 30.0f)) {
                this.angle = (float) (Math.PI / 2.0f);
                alignedAngle[0] = true;
            }

            ZalvaRiaRenderer.computeLinePoints(this.vertexXs, this.vertexYs, this.center.x,
                    this.center.y, this.angle, this.innerOffset, this.outerOffset,
                    this.bitmap.getWidth(), this.bitmap.getHeight());
            this.refreshShapes();
        }

        return ret;
    }

    /**
     * Rotates only the ellipse; the band lines and their endpoints are left alone. A negative
     * result gains a full turn, and a result above PI loses one.
     */
    private void rotateRadialAngle(float angle) {

        if (bitmap == null) {
            return;
        }
        boolean result = false;
        if (angle != 0) {
            result = true;
        }

        if (result) {
            this.radialAngle += angle;
            if (this.radialAngle < 0) {
                this.radialAngle += Math.PI * 2;
            } else if (this.radialAngle > Math.PI) {
                this.radialAngle -= Math.PI * 2;
            }
            this.refreshShapes();

        }
    }

    /**
     * Requires viewInfo to be non-null; refreshShapes checks it before calling. The rects stay
     * axis-aligned, and rotation is applied by the path builders and drawEffect.
     */
    private void updateBounds() {
        float layoutLeft = viewInfo.getOffsetX();
        float layoutTop = viewInfo.getOffsetY();
        float centerX = center.x + layoutLeft;
        float centerY = center.y + layoutTop;
        outerRect.set(centerX - radii[1], centerY - radii[0], centerX + radii[1], centerY
                + radii[0]);
        innerRect.set(centerX - innerRadii[1], centerY - innerRadii[0], centerX + innerRadii[1], centerY
                + innerRadii[0]);
    }

    /**
     * Starts a progress dialog whose task picks the renderer call by blurType, using the alpha
     * that alphaCurve maps from the renderer's current level. finishBlur is then posted to the UI
     * thread. Nothing happens once the activity is finishing.
     */
    public void doBlur(final boolean isOnlySaveBitmapNoShow, final boolean isForPreivew, @Nullable final Runnable runnable) {
        if (activity != null && !activity.isFinishing()) {
            MtprogressDialog progressDialog = new MtprogressDialog(activity, false) {
                @Override
                public void runTask() {
                    Logger2.debug("EffectZalvaRia", "doBlur: around blur type: " + EffectZalvaRia.this.blurType + " isForPreview: " + isForPreivew);
                    float alpha = EffectZalvaRia.this.alphaCurve.getAlpha(EffectZalvaRia.this.callback.getLevel());
                    Logger2.debug("EffectZalvaRia", "doBlur: alpha " + alpha);
                    if (EffectZalvaRia.this.callback != null) {
                        if (EffectZalvaRia.this.blurType == 1) {
                            EffectZalvaRia.this.callback.applyRingBlur(EffectZalvaRia.this.center.x, EffectZalvaRia.this.center.y,
                                    alpha, isOnlySaveBitmapNoShow, isForPreivew && FileConstants.enabled);
                        } else if (EffectZalvaRia.this.blurType == 2) {
                            EffectZalvaRia.this.callback.applyLinearBlur(EffectZalvaRia.this.vertexXs, EffectZalvaRia.this.vertexYs,
                                    EffectZalvaRia.this.angle, alpha, isOnlySaveBitmapNoShow, isForPreivew && FileConstants.enabled);
                        } else if (EffectZalvaRia.this.blurType == 0) {
                            EffectZalvaRia.this.callback.applyPortraitBlur(alpha, isOnlySaveBitmapNoShow, isForPreivew);
                        }
                        // Posted for every blurType, even when no renderer call was made.
                        EffectZalvaRia.this.activity.runOnUiThread(() -> finishBlur(isForPreivew, runnable));
                    }
                }

                // On preview runs, the renderer's new preview bitmap goes back through
                // onBitmapChanged, which recomputes the scale and bounds but keeps center because
                // needsInit is already false. The caller's runnable runs last.
                private void finishBlur(final boolean isForPreivew, final Runnable runnable) {
                    if (isForPreivew) {
                        EffectZalvaRia.this.onBitmapChanged(EffectZalvaRia.this.callback.getPreviewBitmap());
                    }

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            progressDialog.show();
        }
    }

    public float getStrength() {
        return 1 - sizeRatio;
    }

    public Bitmap getResultBitmap() {
        return bitmap;
    }

    /**
     * Builds a mask 1/scale the size of the bitmap: white everywhere, then a circle turned into
     * the rotated feathered ellipse and filled with a gradient that is black out to the
     * sharp-ellipse fraction and fades to white at the feathered edge. Sizes use integer division,
     * so width 1001 at scale 2 gives 500. Returns null without viewInfo or bitmap, or when the
     * feathered radii are not positive.
     */
    public Bitmap createScaledMask(int scale) {
        if (viewInfo == null || bitmap == null) {
            return null;
        }

        int width = this.bitmap.getWidth() / scale;
        int height = this.bitmap.getHeight() / scale;

        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);
        Paint paint = new Paint();
        Path path = new Path();
        paint.setColor(Color.WHITE);
        path.addRect(new RectF(0, 0, width, height), Path.Direction.CCW);

        float innerWidth = innerRadii[0] / scale;
        float innerHeight = innerRadii[1] / scale;
        float outerWidth = radii[0] / scale;
        float outerHeight = radii[1] / scale;
        float centerX = center.x / scale;
        float centerY = center.y / scale;

        float radius = Math.max(innerWidth, innerHeight);
        if (radius <= 0) {
            return null;
        }
        canvas.drawPath(path, paint);
        path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CCW);

        int[] colorsOuterCircle = {Color.BLACK, Color.BLACK, Color.WHITE};
        float r0Ratio = innerWidth > innerHeight ? (outerHeight / innerHeight) : outerWidth / innerWidth;
        float[] offsetsOuterCircle = {0, r0Ratio, 1.0f};
        RadialGradient shader = new RadialGradient(centerX, centerY, radius, colorsOuterCircle, offsetsOuterCircle
                , Shader.TileMode.CLAMP);

        // x is scaled by innerRadii[1] and y by innerRadii[0], matching the horizontal and
        // vertical slots used by updateBounds.
        float scalex = innerHeight / radius;
        float scaley = innerWidth / radius;

        Matrix matrix = new Matrix();
        matrix.setScale(scalex, scaley, centerX, centerY);

        matrix.postRotate(360 - (float) Math.toDegrees((double) radialAngle), centerX, centerY);
        shader.setLocalMatrix(matrix);

        // The same matrix moves both the circle path and its shader, so the filled shape and its
        // gradient stay aligned.
        path.transform(matrix);
        paint.setShader(shader);
        canvas.drawPath(path, paint);
        canvas.drawBitmap(previewBitmap, 0, 0, null);
        return previewBitmap;
    }

    public int getMinRadius() {
        return this.minRadius;
    }

    /**
     * getDefaultSize times sizeRatio, never below minSpacing.
     */
    public float getBoundRadius() {
        float radius = this.getDefaultSize() * sizeRatio;
        return radius > this.minSpacing ? radius : this.minSpacing;
    }

    public float getFaceSize() {
        return this.faceSize;
    }

    /**
     * One 2.5th of the bitmap's shorter side: 1080 gives 432, and no bitmap gives 0.
     */
    public float getDefaultSize() {
        return getMinSide(bitmap) / 2.5f;
    }

    /**
     * Sets the band from outside. radius is clamped to [minRadius, getMaxRadius()] and offset
     * raised to at least radiusDelta. At density 3, (5, 40) becomes inner 30 and outer 105.
     * Without a bitmap the endpoints are computed against a 0 by 0 area.
     */
    public void setParams(float radius, float offset, float angle) {
        if (radius < minRadius) {
            radius = minRadius;
        } else if (radius > getMaxRadius()) {
            radius = getMaxRadius();
        }
        if (offset < radiusDelta) {
            offset = radiusDelta;
        }

        this.innerOffset = radius;
        this.outerOffset = radius + offset;
        this.callback.setBlurRadius(this.innerOffset, this.outerOffset);
        this.angle = angle;
        ZalvaRiaRenderer.computeLinePoints(this.vertexXs, this.vertexYs, this.center.x,
                this.center.y, this.angle, this.innerOffset, this.outerOffset,
                bitmap != null ? bitmap.getWidth() : 0, bitmap != null ? bitmap.getHeight() : 0);
        // refreshFaceRects also pushes a new mask; refreshShapes then rebuilds the paths from the
        // new endpoints and rects.
        refreshFaceRects();
        refreshShapes();

    }

    /**
     * Does nothing without a renderer or a bitmap. Otherwise it optionally resends the current
     * offsets, then always blurs in preview mode.
     */
    public void applyBlur(boolean isOnlySaveBitmapNoShow, boolean isSettingOffsetParams, @Nullable Runnable runnable) {
        if (callback == null || bitmap == null) {
            return;
        }
        if (isSettingOffsetParams) {
            callback.setBlurRadius(this.innerOffset, this.outerOffset);
        }
        doBlur(isOnlySaveBitmapNoShow, true, runnable);
    }

    /**
     * Recycles only a live bitmap and drops the reference, so calling it twice is harmless.
     */
    public void recycleMask() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    /** While suspended the overlay shows only under a finger. */
    public void setPreviewSuspended(boolean suspended) {
        setOverlayVisible(!suspended);
    }

    /** Draws the overlay as under a finger, as while a slider of the screen is held. */
    public void setTouchActive(boolean active) {
        touching = active;
    }

    /**
     * Only stores the mode; paths are not rebuilt here, and drawEffect and doBlur read it on their
     * next run.
     */
    public void setBlurType(int type) {
        this.blurType = type;
    }

    /**
     * The level set here is what doBlur later maps to an alpha through alphaCurve.
     */
    public void setMode(int index) {
        if (callback != null) {
            callback.setLevel(index);
        }
    }

    /**
     * Full-size mask. createScaledMask gives null without viewInfo or bitmap, or with zero
     * feathered radii, and that null is passed on unchanged.
     */
    public void updateMask() {
        callback.setMaskBitmap(createScaledMask(1));
    }

    /**
     * Clips to the image area first, then fills and outlines by blurType and isPreview; portrait
     * mode (0) draws nothing. Always returns true.
     */
    @Override
    public boolean drawEffect(Canvas canvas) {
        // Overlays are shown only while touching or when drawEnabled is set. Fills are drawn
        // before outlines so the strokes stay on top.
        canvas.clipRect(visibleRect);
        if (touching || drawEnabled) {
            if (blurType == 1) {
                if (isPreview) {
                    canvas.drawPath(maskPath, outerCirclePaint);
                } else {
                    canvas.drawPath(this.overlayMaskPath, maskPaint);
                    canvas.drawPath(this.overlayRingPath, ringGradientPaint);
                }
            } else if (blurType == 2) {
                if (isPreview) {
                    canvas.drawPath(ringPath, ringPaint);
                    canvas.drawPath(circlePath, innerCirclePaint);
                } else {
                    canvas.drawPath(this.stripPathA, maskPaint);
                    canvas.drawPath(this.stripPathB, maskPaint);
                    canvas.drawPath(this.stripPathC, topStripPaint);
                    canvas.drawPath(this.stripPathD, bottomStripPaint);
                }
            }
        }
        if (touching || drawEnabled) {
            // Outlines go in view coordinates: the ellipse ovals are turned about outerRect's
            // center, which equals center in view coordinates, and the band draws all four line
            // pairs.
            float offsetX = viewInfo.getOffsetX();
            float offsetY = viewInfo.getOffsetY();
            if (blurType == 1) {
                canvas.save();

                canvas.rotate(360 - (float) Math.toDegrees((double) radialAngle), outerRect.centerX(), outerRect.centerY());
                Logger2.debug("EffectZalvaRia", "mHorizonAcuteIncludedAngleAntiClockwise = " + radialAngle);
                canvas.drawOval(outerRect, strokePaint);
                canvas.drawOval(innerRect, strokePaint);
                canvas.restore();
            } else if (blurType == 2) {

                canvas.drawLine(vertexXs[0] + offsetX, vertexYs[0] + offsetY, vertexXs[1] + offsetX, vertexYs[1] + offsetY, strokePaint);
                canvas.drawLine(vertexXs[2] + offsetX, vertexYs[2] + offsetY, vertexXs[3] + offsetX, vertexYs[3] + offsetY, strokePaint);
                canvas.drawLine(vertexXs[4] + offsetX, vertexYs[4] + offsetY, vertexXs[5] + offsetX, vertexYs[5] + offsetY, strokePaint);
                canvas.drawLine(vertexXs[6] + offsetX, vertexYs[6] + offsetY, vertexXs[7] + offsetX, vertexYs[7] + offsetY, strokePaint);

            }
        }
        return true;
    }

    /**
     * Ignores null or recycled bitmaps and any call while procedureRef is null. bitmap is checked
     * again after the base call, because the steps below read that field rather than newBitmap.
     */
    @Override
    public void onBitmapChanged(Bitmap newBitmap) {
        if (newBitmap == null || newBitmap.isRecycled() || procedureRef == null) {
            return;
        }
        super.onBitmapChanged(newBitmap);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // The size ratio is scale divided by the bitmap width: scale is the width of the preview
        // image the renderer blurs, so the ratio turns this bitmap's units into the preview's.
        ImageProcessProcedure procedure = procedureRef.get();
        // With no procedure or no fit-preview image, scale falls back to the bitmap width and the
        // ratio is 1; a 1080-wide preview over a 720-wide bitmap gives 1.5.
        NativeBitmap blurPreview = procedure == null ? null : procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
        int scale = blurPreview == null ? bitmap.getWidth() : blurPreview.getWidth();
        float ratio = scale * 1.0f / this.bitmap.getWidth();
        if (this.callback != null) {
            callback.setScale(ratio);
        }

        // The image is taken to sit unscaled at the view offsets, so its bounds are the offset
        // plus the bitmap size; pathBuilder and the clip in drawEffect both use these bounds.
        float offsetX = viewInfo.getOffsetX();
        float offsetY = viewInfo.getOffsetY();
        float layoutRight = offsetX + bitmap.getWidth();
        float layoutBottom = offsetY + bitmap.getHeight();
        pathBuilder.setBounds(offsetX, offsetY, layoutRight, layoutBottom);
        visibleRect.set(offsetX, offsetY, layoutRight, layoutBottom);
        if (needsInit) {
            createFaceInfo(procedureRef.get());
            if (this.faceCenter.x != -1 && this.faceCenter.y != -1) {
                this.center.set(faceCenter.x, faceCenter.y);
            } else {
                this.center.set(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            }
        }
        // Cleared even when no face was found, so center is placed only once.
        needsInit = false;
    }

    /**
     * Effect data comes straight from the base class's createEffectData.
     */
    @Override
    protected PreviewEffectData onCreateEffectData(Bitmap bitmap) {
        return createEffectData(bitmap);
    }


    /**
     * Sets the band width to range and the feather to fea plus 25, but only when the width
     * actually changes; a call with the same range leaves the feather as it was. Example: range 60
     * and fea 50 give outer = inner + 60 and feather 75. The mask is not refreshed here.
     */
    public void adjustSize(float range, float fea) {
        if (outerOffset != innerOffset + range) {
            outerOffset = innerOffset + range;
            this.callback.setBlurRadius(innerOffset, outerOffset);
            ZalvaRiaRenderer.computeLinePoints(this.vertexXs, this.vertexYs, this.center.x,
                    this.center.y, this.angle, this.innerOffset, this.outerOffset,
                    this.bitmap != null ? this.bitmap.getWidth() : 0, this.bitmap != null ? this.bitmap.getHeight() : 0);

            // setFeather recomputes innerRadii before refreshShapes rebuilds the rects and paths
            // from them.
            setFeather(fea + 25);

            this.refreshShapes();
        }
    }

    /**
     * Shows the overlay and enables dragging for the gesture; returning false leaves the event to
     * others.
     */
    @Override
    public boolean onTouchDown(MotionEvent e, TouchGestureDetector.TouchState state) {

        this.touching = true;
        this.dragEnabled = true;

        return false;
    }


    /**
     * With two fingers, a pure rotation turns the band or ellipse, and only a band rotation can
     * return true. A pinch, in the same move or not, resizes from dragStartOffset plus half the
     * distance change, floored at minRadius. With one finger, the move shifts center. Every branch
     * is skipped while the gesture detector reports a scale or move trigger.
     */
    @Override
    public boolean onTouchMove(MotionEvent ev, TouchGestureDetector.TouchState state) {
        boolean resultBool = false;
        if (state.isMultiTouch()) {

            if (state.isRotating() && !state.isScaleTriggered() && !state.isMoveTriggered()) {
                resultBool = true;
                boolean[] tempArray = new boolean[1];
                // Adjust Angles
                float angleDelta = state.getAngleDelta();
                if (blurType == 2) {
                    if (!rotateStripAngle(angleDelta, tempArray)) {
                        resultBool = false;
                    }
                } else {
                    rotateRadialAngle(angleDelta);
                    resultBool = false;
                }
                // A snap to 0 or PI/2 stops rotation, so the band holds the snapped angle for the
                // rest of the gesture.
                if (tempArray[0]) {
                    state.setRotating(false);
                }
            }
            if (state.isRotatingFlag() && !state.isScaleTriggered() && !state.isMoveTriggered()) {

                float scale = (state.getDistance() - state.getInitialDistance()) / 2.0F;
                float tentativeOffset = this.dragStartOffset + scale;
                if (tentativeOffset < this.minRadius) {
                    tentativeOffset = this.minRadius;
                }
                applyDragDelta(tentativeOffset, state);
            }

        } else {
            if (state.isMoved() && !state.isScaleTriggered() && !state.isMoveTriggered()) {
                resultBool = translateCenter(state.getDeltaX(), state.getDeltaY());
            }

        }

        return resultBool;
    }

    /**
     * Captures the pinch baseline when a second finger lands, so applyDragDelta measures from this
     * moment.
     */
    @Override
    public boolean onPointerDown(MotionEvent ev, TouchGestureDetector.TouchState state) {
        if (state.isMultiTouch()) {

            this.dragStartOffset = innerOffset;
            System.arraycopy(radii, 0, savedRadii, 0, 3);
        }
        return false;
    }

    /**
     * The mask is pushed to the renderer before the blur starts, and the view is invalidated once
     * the blur finishes. The overlay is then hidden and dragging disabled.
     */
    @Override
    public boolean onTouchUp(MotionEvent e, TouchGestureDetector.TouchState state) {
        updateMask();
        doBlur(false, true, this::invalidateView);

        this.touching = false;
        this.dragEnabled = false;
        return false;
    }

    /**
     * Nothing is reset when a finger lifts; the pinch snapshot stays until the next second-finger
     * down.
     */
    @Override
    public boolean onPointerUp(MotionEvent e, TouchGestureDetector.TouchState state) {

        return false;
    }


}
