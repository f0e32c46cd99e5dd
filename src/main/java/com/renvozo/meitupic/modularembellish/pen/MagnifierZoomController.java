/*
 * Drives pinch-zoom and pan of a GL-rendered image, plus a round magnifier that shows the image
 * region under a single finger. Touch callbacks update a column-major 4x4 transform and hand it
 * and its inverse to the renderer. On release they animate the transform back so the image fills
 * the view, on a background thread guarded by a generation counter. For single-pointer moves, the
 * touch is mapped through the inverse transform into normalized image coordinates, a sampling
 * rectangle around it is clamped to the image, and it is packed with the on-screen frame quad for
 * the renderer. The touch callbacks use the renderer, GL view and frame view without null checks,
 * so all three must be set before events arrive.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvozo.core.openglView.MTOpenGLUtil;
import com.renvozo.view.RoundMagnifierFrameView;

import app.async.BackgroundExecutor;

import screen.ScreenConfig;

import render.BaseRenderer;

import display.DensityUtils;

public class MagnifierZoomController {
    private final float maxScaleLimit = 8.0F;
    /**
     * Share of the excess zoom step removed once the scale is past maxScale, so 0.75 keeps a
     * quarter of each further zoom-in step.
     */
    private final float zoomDamping = 0.75F;
    private final float frameRatio = 0.6666667F;
    private final int defaultDuration = 100;
    /**
     * Sleep between animation steps; with scaleDuration's 0.06 factor, a 100 ms duration gives 6
     * steps of about 16 ms.
     */
    private final long frameDelayMs = 16L;
    private final float animStepFactor = 0.06F;

    /**
     * A null view is ignored and glView stays unset; the transform starts as identity, meaning
     * scale 1 and no pan.
     */
    public MagnifierZoomController(GLSurfaceView glView) {
        if (glView != null) {
            this.glView = glView;
        }
        Matrix.setIdentityM(transform, 0);
    }

    // Interleaves the frame quad with the image quad: x, y of the frame, then u, v of the image.
    private void pushVertices() {
        int index = 0;

        // frameQuad holds six x, y pairs: the center, then bottom-left, bottom-right, top-right,
        // top-left and bottom-left again. imageQuad uses the same order, so the pairs line up
        // vertex by vertex into 24 floats.
        for(int i = 0; i < frameQuad.length; i += 2) {
            packedQuads[index++] = frameQuad[i];
            packedQuads[index++] = frameQuad[i + 1];
            packedQuads[index++] = imageQuad[i];
            packedQuads[index++] = imageQuad[i + 1];
        }

        this.source.showMagnifier(packedQuads);
        this.glView.requestRender();
    }

    /**
     * Maps the four image vertices through matrix and reports whether any of them lies inside the
     * clip square from -1 to 1, meaning the image leaves a gap at that side. The transformed
     * corners stay in cornerOne to cornerFour, which the edge helpers read, so this must run
     * before them.
     */
    private boolean isCornerOutside(float[] matrix) {
        // Falls back to the default vertex set when there is no renderer or it has no adjusted
        // vertices.
        float[] vertices = MTOpenGLUtil.VERTEX;
        if (this.source != null) {
            float[] renderVerts = this.source.getAdjustCube();
            if (renderVerts != null) {
                vertices = renderVerts;
            }
        }

        float[] v1 = new float[]{vertices[0], vertices[1], 0.0F, 1.0F};
        float[] v2 = new float[]{vertices[2], vertices[3], 0.0F, 1.0F};
        float[] v3 = new float[]{vertices[4], vertices[5], 0.0F, 1.0F};
        float[] v4 = new float[]{vertices[6], vertices[7], 0.0F, 1.0F};
        Matrix.multiplyMV(this.cornerOne, 0, matrix, 0, v1, 0);
        Matrix.multiplyMV(this.cornerTwo, 0, matrix, 0, v2, 0);
        Matrix.multiplyMV(this.cornerThree, 0, matrix, 0, v3, 0);
        Matrix.multiplyMV(this.cornerFour, 0, matrix, 0, v4, 0);
        // cornerOne is tested as bottom-left, cornerTwo as bottom-right, cornerThree as top-left
        // and cornerFour as top-right; for instance cornerOne at x = -0.8 means the image's left
        // edge sits right of the clip edge.
        boolean outsideLeft = this.cornerOne[0] > -1.0F || this.cornerOne[1] > -1.0F;
        boolean outsideRight = this.cornerTwo[0] < 1.0F || this.cornerTwo[1] > -1.0F;
        boolean outsideTop = this.cornerThree[0] > -1.0F || this.cornerThree[1] < 1.0F;
        boolean outsideBottom = this.cornerFour[0] < 1.0F || this.cornerFour[1] < 1.0F;
        return outsideLeft || outsideRight || outsideTop || outsideBottom;
    }

    /**
     * Each edge helper reads the corners from the last isCornerOutside call: left and bottom come
     * from cornerOne, right and top from cornerFour.
     */
    private boolean isLeftEdgeInside() {
        return this.cornerOne[0] > -1.0F;
    }

    private boolean isRightEdgeInside() {
        return this.cornerFour[0] < 1.0F;
    }

    private boolean isTopEdgeInside() {
        return this.cornerFour[1] < 1.0F;
    }

    private boolean isBottomEdgeInside() {
        return this.cornerOne[1] > -1.0F;
    }

    /**
     * Builds the on-screen magnifier quad in clip space at the top-left or top-right. The metrics
     * are fractions of screen width, so horizontal values are doubled to span the clip width of 2,
     * and vertical ones are also scaled by width over height. Example: frameSize 0.3 on a 1080 by
     * 1920 output gives a frame 0.6 wide and 0.3375 tall.
     */
    public void updateFrameQuad(boolean isLeft) {
        int viewWidth = this.source.getOutputWidth();
        int viewHeight = this.source.getOutputHeight();
        float frameWidth = this.frameSize * 2.0F;
        float frameSize = this.frameSize * 2.0F * (float)viewWidth / (float)viewHeight;
        float offsetLeft = this.marginLeft * 2.0F;
        float offsetTop = this.marginTop * 2.0F * (float)viewWidth / (float)viewHeight;
        float borderOffset = this.padding * (float)viewWidth / (float)viewHeight;
        float left;
        float right;
        // Both sides are inset by padding, and the right-side branch mirrors the left one about x
        // = 0.
        if (isLeft) {
            left = 0.0F - 1.0F + offsetLeft + this.padding;
            right = 0.0F - 1.0F + frameWidth + offsetLeft - this.padding;
        } else {
            left = 1.0F - frameWidth - offsetLeft + this.padding;
            right = 1.0F - offsetLeft - this.padding;
        }

        float top = 1.0F - offsetTop - borderOffset;
        float bottom = 1.0F - offsetTop - frameSize + borderOffset;
        // Stored as the center followed by the corners, in the order pushVertices expects.
        this.frameQuad[0] = (left + right) / 2.0F;
        this.frameQuad[1] = (top + bottom) / 2.0F;
        this.frameQuad[2] = left;
        this.frameQuad[3] = bottom;
        this.frameQuad[4] = right;
        this.frameQuad[5] = bottom;
        this.frameQuad[6] = right;
        this.frameQuad[7] = top;
        this.frameQuad[8] = left;
        this.frameQuad[9] = top;
        this.frameQuad[10] = left;
        this.frameQuad[11] = bottom;
    }

    public void initBorderPaint() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint circlePaint = new Paint(1);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(-1);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(2.0F);
        // Paints reach the view only when one is attached, which attachFrameView ensures by
        // storing it first.
        if (this.frameView != null) {
            this.frameView.setCirclePaint(circlePaint);
        }
    }

    public void initContentPaint() {
        Paint paintFill = new Paint(1);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(2147483647);
        paintFill.setAntiAlias(true);
        if (this.frameView != null) {
            this.frameView.setContentPaint(paintFill);
        }
    }

    public void initFramePaint() {
        Paint framePaint = new Paint(1);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(-5592406);
        framePaint.setAntiAlias(true);
        // Scaled by screen density, unlike the fixed 2 px border stroke.
        framePaint.setStrokeWidth(ScreenConfig.density * 2.0F);
        if (this.frameView != null) {
            this.frameView.setFramePaint(framePaint);
        }
    }

    /**
     * Stores each pixel value as a fraction of screen width; updateFrameQuad doubles these into
     * clip units and updateFrameLayout multiplies them back into pixels. Example: 360 px on a 1080
     * px screen is stored as 0.333.
     */
    public void setFrameMetrics(float size, float marginLeft, float marginTop, float padding) {
        this.frameSize = size / DensityUtils.getScreenWidth();
        this.marginLeft = marginLeft / DensityUtils.getScreenWidth();
        this.marginTop = marginTop / DensityUtils.getScreenWidth();
        this.padding = padding / DensityUtils.getScreenWidth();
    }

    private void initMagnifier() {
        // Default magnifier: a 120 dp frame with no side margin, 45 dp from the top and a 2 dp
        // inner padding.
        this.setFrameMetrics(DensityUtils.dpToPx(120.0F), 0.0F, DensityUtils.dpToPx(45.0F), DensityUtils.dpToPx(2.0F));
        this.initContentPaint();
        this.initBorderPaint();
        this.initFramePaint();
    }

    /**
     * Must run before touch handling, since frame size, margins and paints are only set up here.
     */
    public void attachFrameView(RoundMagnifierFrameView frameView) {
        this.frameView = frameView;
        this.initMagnifier();
    }

    public void setPenSize(float penSize) {
        if (this.frameView != null) {
            this.frameView.setPenSize(penSize);
        }
    }

    /**
     * A null renderer keeps the previous one. The inverse is reset to identity in every case, so
     * screenToImageCoords ignores any zoom until refreshTransform inverts the transform again.
     */
    public void setSource(BaseRenderer source) {
        if (source != null) {
            this.source = source;
        }
        Matrix.setIdentityM(this.inverseTransform, 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Places the magnifier center at the frame view's middle plus the offset from
     * updateFrameBounds, clamps it into the view, and reports whether it touches or passes an edge
     * of viewBounds. updateViewBounds must fill viewBounds first: while it is an empty rect, every
     * clamped center satisfies centerX >= right, so the result is true.
     */
    public boolean isCenterOutside() {
        // Integer division: an odd width of 361 gives 180.
        this.centerX = (float)(this.frameView.getWidth() / 2) + this.offsetX;
        this.centerY = (float)(this.frameView.getHeight() / 2) + this.offsetY;
        if (this.centerX < 0.0F) {
            this.centerX = 0.0F;
        }

        if (this.centerX > (float)this.frameView.getWidth()) {
            this.centerX = (float)this.frameView.getWidth();
        }

        if (this.centerY < 0.0F) {
            this.centerY = 0.0F;
        }

        if (this.centerY > (float)this.frameView.getHeight()) {
            this.centerY = (float)this.frameView.getHeight();
        }

        return this.centerX <= this.viewBounds.left || this.centerY <= this.viewBounds.top || this.centerX >= this.viewBounds.right || this.centerY >= this.viewBounds.bottom;
    }

    /**
     * Width of the sampled region as a fraction of image width: the frame size minus both
     * paddings, scaled by the renderer's width scale over the image-to-output pixel ratio, then
     * divided by the zoom, so zooming in samples a smaller patch. Example: frame 0.333, padding
     * 0.0067, width scale 1, a 2160 px image on a 1080 px output and zoom 2 give 0.32 * 0.5 / 2 =
     * 0.08.
     */
    private float getFrameWidthNdc() {
        float ratio = (float)this.source.getImageWidth() / (float)this.source.getOutputWidth();
        float baseHalfWidth = this.source.getScaleWidth() / ratio;
        float zoom = this.source.getScale();
        return (this.frameSize - this.padding * 2.0F) * baseHalfWidth / zoom;
    }

    /**
     * Converts the width fraction so the region covers as many image pixels down as across: for a
     * 4000 by 3000 image, a width of 0.08 gives about 0.107.
     */
    private float getFrameHeightNdc() {
        int imageWidth = this.source.getImageWidth();
        int imageHeight = this.source.getImageHeight();
        return getFrameWidthNdc() * (float)imageWidth / (float)imageHeight;
    }

    /**
     * Reciprocals of the renderer's width and height scale, or 1 with no renderer; animateToState
     * multiplies them by the target scale.
     */
    private float getInverseWidthRatio() {
        return this.source != null ? 1.0F * (1.0F / this.source.getScaleWidth()) : 1.0F;
    }

    private float getInverseHeightRatio() {
        return this.source != null ? 1.0F * (1.0F / this.source.getScaleHeight()) : 1.0F;
    }

    /**
     * Builds imageQuad, the texture rectangle centered on the touched image point. It also records
     * offsetX and offsetY: how far the touch sits from that rectangle's center once the rectangle
     * is clamped to the image.
     */
    private void updateFrameBounds(float touchX, float touchY) {
        float zoom = this.source.getScale();
        int viewWidth = this.source.getOutputWidth();
        int viewHeight = this.source.getOutputHeight();
        float[] normalized = screenToImageCoords(touchX, touchY);
        float normalizedX = normalized[0];
        float normalizedY = normalized[1];
        float frameWidth = getFrameWidthNdc();
        float frameHeight = getFrameHeightNdc();
        float halfFrameWidth = frameWidth / 2.0F;
        float halfFrameHeight = frameHeight / 2.0F;
        float left = normalizedX - halfFrameWidth;
        float right = normalizedX + halfFrameWidth;
        // Texture coordinates run from 0 to 1 with y upward, so the top-down image y is flipped.
        float top = 1.0F - (normalizedY - halfFrameHeight);
        float bottom = 1.0F - (normalizedY + halfFrameHeight);
        this.imageQuad[0] = (left + right) / 2.0F;
        this.imageQuad[1] = (top + bottom) / 2.0F;
        this.imageQuad[2] = left;
        this.imageQuad[3] = bottom;
        this.imageQuad[4] = right;
        this.imageQuad[5] = bottom;
        this.imageQuad[6] = right;
        this.imageQuad[7] = top;
        this.imageQuad[8] = left;
        this.imageQuad[9] = top;
        this.imageQuad[10] = left;
        this.imageQuad[11] = bottom;
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        // A rectangle crossing an edge is slid back inside at full size, and the overshoot becomes
        // the offset. Example: left = -0.05 with width 0.16 gives x from 0 to 0.16 and offsetX =
        // -0.05, so the magnifier center moves left of the frame middle.
        if (left < 0.0F) {
            this.offsetX = left;
            this.imageQuad[2] = 0.0F;
            this.imageQuad[8] = 0.0F;
            this.imageQuad[10] = 0.0F;
            this.imageQuad[4] = frameWidth;
            this.imageQuad[6] = frameWidth;
            this.imageQuad[0] = halfFrameWidth;
        }

        // Tests the right edge after any left shift, so a region wider than the whole image ends
        // pinned to the right.
        if (this.imageQuad[4] > 1.0F) {
            this.offsetX = this.imageQuad[4] - 1.0F;
            this.imageQuad[4] = 1.0F;
            this.imageQuad[6] = 1.0F;
            this.imageQuad[2] = 1.0F - frameWidth;
            this.imageQuad[8] = 1.0F - frameWidth;
            this.imageQuad[10] = 1.0F - frameWidth;
            this.imageQuad[0] = 1.0F - halfFrameWidth;
        }

        // offsetY follows screen direction, y down: a region cut at the texture bottom gives a
        // positive offset, one cut at the top a negative one.
        if (bottom < 0.0F) {
            this.offsetY = -bottom;
            this.imageQuad[3] = 0.0F;
            this.imageQuad[5] = 0.0F;
            this.imageQuad[11] = 0.0F;
            this.imageQuad[7] = frameHeight;
            this.imageQuad[9] = frameHeight;
            this.imageQuad[1] = halfFrameHeight;
        }

        if (this.imageQuad[7] > 1.0F) {
            this.offsetY = -(this.imageQuad[7] - 1.0F);
            this.imageQuad[7] = 1.0F;
            this.imageQuad[9] = 1.0F;
            this.imageQuad[3] = 1.0F - frameHeight;
            this.imageQuad[5] = 1.0F - frameHeight;
            this.imageQuad[11] = 1.0F - frameHeight;
            this.imageQuad[1] = 1.0F - halfFrameHeight;
        }

        // Convert the clamped texture offset into view pixels.
        float imageAspect = (float)this.source.getImageWidth() / (float)this.source.getImageHeight();
        float viewAspect = (float)viewWidth / (float)viewHeight;
        // The image fills the view width when it is relatively wider, else the view height; the
        // displayed size at that fit times zoom turns fractions into pixels. Example: offsetX
        // -0.05, a wider image, 1080 px width and zoom 2 give -108 px.
        if (imageAspect > viewAspect) {
            this.offsetX = this.offsetX * (float)viewWidth * zoom;
            this.offsetY = this.offsetY * (float)viewWidth / imageAspect * zoom;
        } else {
            this.offsetX = this.offsetX * (float)viewHeight * imageAspect * zoom;
            this.offsetY = this.offsetY * (float)viewHeight * zoom;
        }
    }

    /**
     * The transform is column-major as used by android.opengl.Matrix: entries 0 and 5 hold x and y
     * scale, 12 and 13 the translation, and these setters and getters touch only those entries.
     */
    private void setScale(float scale) {
        this.transform[0] = scale;
        this.transform[5] = scale;
    }

    private void setTranslateX(float x) {
        this.transform[12] = x;
    }

    private void setTranslateY(float y) {
        this.transform[13] = y;
    }

    public float getScale() {
        return this.transform[0];
    }

    public float getTranslateX() {
        return this.transform[12];
    }

    public float getTranslateY() {
        return this.transform[13];
    }

    /**
     * Moves the magnifier frame to the other top corner when the finger comes under it. The first
     * call caches the layout params and anchors the frame left. While it is on the left, any touch
     * left of its right edge and above its bottom sends it right; while it is on the right, any
     * touch right of its left edge and above its bottom sends it back.
     */
    private void switchSideIfNeeded(float x, float y) {
        if (this.frameView != null) {
            if (this.layoutParams == null) {
                this.layoutParams = (RelativeLayout.LayoutParams)this.frameView.getLayoutParams();
            }

            if (!this.layoutInitialized) {
                this.anchoredLeft = true;
                this.updateFrameLayout(true);
                this.layoutInitialized = true;
            }

            int frameLeft = this.layoutParams.leftMargin;
            int frameRight = this.layoutParams.leftMargin + this.layoutParams.width;
            int frameBottom = this.layoutParams.topMargin + this.layoutParams.height;
            if (this.anchoredLeft && x < (float)frameRight && y < (float)frameBottom) {
                this.anchoredLeft = false;
                this.updateFrameLayout(false);
            } else if (!this.anchoredLeft && x > (float)frameLeft && y < (float)frameBottom) {
                this.anchoredLeft = true;
                this.updateFrameLayout(true);
            }

        }
    }

    /**
     * Sizes the frame view as a square of frameSize times screen width, at the top-left or the
     * mirrored top-right. Example: 0.333 of a 1080 px screen gives 360 px, and a right-side left
     * margin of 1080 - 360 - 0 = 720.
     */
    private void updateFrameLayout(boolean isLeft) {
        if (this.frameView != null) {
            int screenWidth = DensityUtils.getScreenWidth();
            if (this.layoutParams == null) {
                this.layoutParams = (RelativeLayout.LayoutParams)this.frameView.getLayoutParams();
            }

            int size = (int)(this.frameSize * (float)screenWidth);
            int leftMargin = (int)(this.marginLeft * (float)screenWidth);
            int topMargin = (int)(this.marginTop * (float)screenWidth);
            if (isLeft) {
                this.layoutParams.topMargin = topMargin;
                this.layoutParams.leftMargin = leftMargin;
            } else {
                this.layoutParams.topMargin = topMargin;
                this.layoutParams.leftMargin = screenWidth - size - leftMargin;
            }

            this.layoutParams.width = size;
            this.layoutParams.height = size;
            this.frameView.setLayoutParams(this.layoutParams);
        }
    }

    /**
     * Pixel to clip-space conversion, with y flipped so the top is 1; both return 1 when there is
     * no renderer. Example: x 810 on a 1080 px output gives 0.5.
     */
    private float normalizeX(float x) {
        return this.source != null ? x / this.source.getOutputWidth() * 2.0F - 1.0F : 1.0F;
    }

    private float normalizeY(float y) {
        return this.source != null ? 1.0F - y / this.source.getOutputHeight() * 2.0F : 1.0F;
    }

    /**
     * Reads pointers 0 and 1, so the event must carry at least two pointers.
     */
    private void setMidpoint(PointF out, MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2.0F;
        float midY = (event.getY(0) + event.getY(1)) / 2.0F;
        out.set(this.normalizeX(midX), this.normalizeY(midY));
    }

    /**
     * Returns 0 for fewer than two pointers.
     */
    private float pointerDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(dx * dx + dy * dy);
        } else {
            return 0.0F;
        }
    }

    /**
     * Records the baseline midpoint and spread that the next handlePinchZoom compares against.
     */
    private void onSecondPointerDown(MotionEvent event) {
        this.multiTouch = true;
        this.setMidpoint(this.lastTouch, event);
        this.lastDistance = this.pointerDistance(event);
    }

    /**
     * One pinch step: scales by the ratio of finger spread to the previous spread, pans by the
     * midpoint's movement, then recomputes the translation about the midpoint.
     */
    private void handlePinchZoom(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float prevScale = this.getScale();
            float scaleNow = this.pointerDistance(event);
            float factor = scaleNow / this.lastDistance;
            // Resist zooming in past the maximum scale.
            if (this.getScale() > this.maxScale && scaleNow > this.lastDistance) {
                // Keeps a quarter of the step, so a factor of 1.2 becomes 1.05; zooming out is
                // never damped.
                factor -= (factor - 1.0F) * this.zoomDamping;
            }

            this.lastDistance = scaleNow;
            // scaleM multiplies only the scale columns, leaving the translation to be set below.
            Matrix.scaleM(this.transform, 0, factor, factor, 1.0F);
            this.setMidpoint(this.currentTouch, event);
            float dx = this.currentTouch.x - this.lastTouch.x;
            float dy = this.currentTouch.y - this.lastTouch.y;
            this.lastTouch.x = this.currentTouch.x;
            this.lastTouch.y = this.currentTouch.y;
            // Dividing by the scale makes translateM shift the translation by exactly dx and dy in
            // clip space.
            Matrix.translateM(this.transform, 0, dx / this.getScale(), dy / this.getScale(), 0.0F);
            // Keep the pinch midpoint fixed while scaling.
            this.setTranslateX(this.currentTouch.x - (this.currentTouch.x - this.getTranslateX()) / prevScale * this.getScale());
            // Same rule for y. Worked for x: scale going from 1 to 1.2 about a midpoint at 0.5
            // with translation 0 gives 0.5 - 0.5 * 1.2 = -0.1, and image point 0.5 still lands at
            // 0.5.
            this.setTranslateY(this.currentTouch.y - (this.currentTouch.y - this.getTranslateY()) / prevScale * this.getScale());
            this.refreshTransform();
        }
    }

    /**
     * Sets the bounds to the frame view's own size, which isCenterOutside compares against.
     */
    public void updateViewBounds(MotionEvent event) {
        View frameView = this.frameView;
        if (frameView != null) {
            this.viewBounds.set(0.0F, 0.0F, (float)frameView.getWidth(), (float)this.frameView.getHeight());
        }
    }

    /**
     * Any move stops a running reset animation first. Two-pointer moves only zoom. A single
     * pointer drives the magnifier in order: frame placement, its clip quad, the sampled region,
     * then the show or hide decision.
     */
    public void onTouchMove(MotionEvent event) {
        this.cancelAnimation();
        this.handlePinchZoom(event);
        if (event.getPointerCount() < 2) {
            this.switchSideIfNeeded(event.getX(), event.getY());
            this.updateFrameQuad(this.anchoredLeft);
            this.updateFrameBounds(event.getX(), event.getY());
            this.outside = this.isCenterOutside();
            boolean largerthanFrame = this.isImageLargerThanFrame();
            // Shown only while enabled, while the zoomed image's smaller side is at least the
            // frame's, and while the shifted center stays clear of the view edges; otherwise both
            // the GL magnifier and the view's version are hidden.
            if (this.enabled && largerthanFrame && !this.outside) {
                this.frameView.updateCenter(this.offsetX, this.offsetY);
                this.pushVertices();
            } else {
                this.source.hideMagnifier();
                this.glView.requestRender();
                if (this.frameView != null) {
                    this.frameView.setShowMagnifier(false);
                }
            }

        }
    }

    /**
     * The reset animation starts only when the event reports fewer than two pointers; the
     * magnifier is hidden in every case.
     */
    public void onPointerUp(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            this.animateReset();
        }
        this.outside = false;
        this.source.hideMagnifier();
        this.frameView.hideMagnifier();
        this.glView.requestRender();
    }

    /**
     * Step count for an animation: 100 ms gives 6 steps, each followed by a 16 ms sleep. Durations
     * under 17 give 0 steps, so startAnimation skips the loop and snaps straight to the target.
     */
    private int scaleDuration(int base) {
        return (int)((float)base * 0.06F);
    }

    /**
     * Pushes the transform to the renderer and keeps its inverse for screenToImageCoords;
     * lastMatrix holds the live transform array itself. Nothing happens without a renderer.
     */
    private void refreshTransform() {
        if (this.source != null) {
            this.lastMatrix = this.getTransform();
            Matrix.invertM(this.inverseTransform, 0, this.lastMatrix, 0);
            this.source.handleChangeMatrix(this.getTransform());
            this.glView.requestRender();
        }
    }

    /**
     * Starts a pinch by stopping any animation, recording the baseline and hiding the magnifier;
     * needs two pointers.
     */
    public void onPointerDown(MotionEvent event) {
        this.cancelAnimation();
        this.onSecondPointerDown(event);
        this.source.hideMagnifier();
        this.frameView.hideMagnifier();
    }

    public void onTouchEmpty(MotionEvent event) {
    }

    /**
     * Passes no target, so animateToState uses the state it computes.
     */
    private void animateReset() {
        this.animateToState(100, null);
    }

    /**
     * Computes where the transform should settle and animates there. At scale 0.5 or below it goes
     * to scale 0.5 with no pan. Above maxScale it clamps to maxScale around the last pinch
     * midpoint. Otherwise it keeps the scale and returns without animating when no side of the
     * image shows a gap.
     */
    private void animateToState(final int duration, MagnifierZoomController.ZoomState target) {
        this.cancelAnimation();
        final MagnifierZoomController.ZoomState dest = new MagnifierZoomController.ZoomState();
        dest.duration = duration;
        float safeTranslateX = this.getTranslateX();
        float safeTranslateY = this.getTranslateY();
        if (this.getScale() <= 0.5F) {
            dest.scale = 0.5F;
            dest.translateX = 0.0F;
            dest.translateY = 0.0F;
        } else {
            if (this.getScale() > this.maxScale) {
                dest.scale = this.maxScale;
                safeTranslateX = this.currentTouch.x - (this.currentTouch.x - this.getTranslateX()) / this.getScale() * this.maxScale;
                safeTranslateY = this.currentTouch.y - (this.currentTouch.y - this.getTranslateY()) / this.getScale() * this.maxScale;
                float[] matrix = new float[16];
                Matrix.setIdentityM(matrix, 0);
                matrix[0] = dest.scale;
                matrix[5] = dest.scale;
                matrix[12] = safeTranslateX;
                matrix[13] = safeTranslateY;
                // Called to fill the corner arrays for the clamped matrix, which the edge tests
                // below read.
                this.isCornerOutside(matrix);
            } else {
                dest.scale = this.getScale();
                if (!this.isCornerOutside(this.transform)) {
                    return;
                }
            }

            // Per axis: a gap at both sides zeroes the translation. A gap at one side sets it to 1
            // minus scale over the width scale, or that product minus 1, or to 0 when the product
            // is at most 1. No gap keeps the translation. Example: target scale 2 and width scale
            // 1 with only a right-side gap give translateX = 1 - 2 = -1.
            if (this.isLeftEdgeInside() && this.isRightEdgeInside()) {
                dest.translateX = 0.0F;
            } else if (this.isRightEdgeInside()) {
                if (dest.scale * this.getInverseWidthRatio() > 1.0F) {
                    dest.translateX = 1.0F - dest.scale * this.getInverseWidthRatio();
                } else {
                    dest.translateX = 0.0F;
                }
            } else if (this.isLeftEdgeInside()) {
                if (dest.scale * this.getInverseWidthRatio() > 1.0F) {
                    dest.translateX = dest.scale * this.getInverseWidthRatio() - 1.0F;
                } else {
                    dest.translateX = 0.0F;
                }
            } else {
                dest.translateX = safeTranslateX;
            }

            // The vertical rules follow the horizontal ones, with the bottom edge taking the sign
            // the left edge takes.
            if (this.isTopEdgeInside() && this.isBottomEdgeInside()) {
                dest.translateY = 0.0F;
            } else if (this.isBottomEdgeInside()) {
                if (dest.scale * this.getInverseHeightRatio() > 1.0F) {
                    dest.translateY = dest.scale * this.getInverseHeightRatio() - 1.0F;
                } else {
                    dest.translateY = 0.0F;
                }
            } else if (this.isTopEdgeInside()) {
                if (dest.scale * this.getInverseHeightRatio() > 1.0F) {
                    dest.translateY = 1.0F - dest.scale * this.getInverseHeightRatio();
                } else {
                    dest.translateY = 0.0F;
                }
            } else {
                dest.translateY = safeTranslateY;
            }
        }

        // A supplied target replaces the computed one, but the early return above can still skip
        // the animation.
        if (target != null) {
            this.startAnimation(target);
        } else {
            this.startAnimation(dest);
        }

    }

    // Steps the transform towards the target state in the background, then snaps to it.
    private void startAnimation(final MagnifierZoomController.ZoomState state) {
        // Skipped for a null state or a negative duration. The generation is captured now; any
        // later cancelAnimation makes the worker stop before its next step and skip the final
        // snap.
        if (state != null && state.duration >= 0) {
            final int generation;
            synchronized (this) {
                generation = this.animationGeneration;
            }
            final int steps = this.scaleDuration(state.duration);
            // Increments come from the transform at start; with 0 steps they divide by zero, but
            // the loop then never runs.
            final float scaleStep = (state.scale - this.getScale()) / (float)steps;
            final float xStep = (state.translateX - this.getTranslateX()) / (float)steps;
            final float yStep = (state.translateY - this.getTranslateY()) / (float)steps;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0; i < steps; ++i) {
                        // Each step checks the generation and updates the transform under the
                        // controller's lock, then sleeps outside it so cancelAnimation can take
                        // the lock between steps.
                        synchronized (MagnifierZoomController.this) {
                            if (generation != MagnifierZoomController.this.animationGeneration) {
                                return;
                            }

                            if (scaleStep != 0.0F) {
                                MagnifierZoomController.this.setScale(MagnifierZoomController.this.getScale() + scaleStep);
                            }

                            if (xStep != 0.0F) {
                                MagnifierZoomController.this.setTranslateX(MagnifierZoomController.this.getTranslateX() + xStep);
                            }

                            if (yStep != 0.0F) {
                                MagnifierZoomController.this.setTranslateY(MagnifierZoomController.this.getTranslateY() + yStep);
                            }

                            MagnifierZoomController.this.refreshTransform();
                        }

                        try {
                            Thread.sleep(MagnifierZoomController.this.frameDelayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    synchronized (MagnifierZoomController.this) {
                        if (generation != MagnifierZoomController.this.animationGeneration) {
                            return;
                        }
                        // Sets the exact target, removing rounding left by the float steps.
                        MagnifierZoomController.this.setScale(state.scale);
                        MagnifierZoomController.this.setTranslateX(state.translateX);
                        MagnifierZoomController.this.setTranslateY(state.translateY);
                        MagnifierZoomController.this.refreshTransform();
                    }
                }
            });
        }
    }

    /**
     * Raising the counter stops every animation already started.
     */
    private synchronized void cancelAnimation() {
        ++this.animationGeneration;
    }

    /**
     * Returns the live array, not a copy, so later changes show through it.
     */
    public float[] getTransform() {
        return this.transform;
    }

    /**
     * Maps a view pixel to a normalized image position, with x from 0 at the left to 1 at the
     * right and y from 0 at the top. The pixel becomes clip space, passes through the inverse
     * transform to undo zoom and pan, is corrected on one axis by the aspect ratio, then is mapped
     * from the renderer's scale range to 0..1. Example: the view center with an identity inverse
     * gives (0.5, 0.5).
     */
    public float[] screenToImageCoords(float screenX, float screenY) {
        float viewAspect = (float)this.source.getImageHeight() / (float)this.source.getOutputHeight();
        float imageAspect = (float)this.source.getImageWidth() / (float)this.source.getOutputWidth();
        float scale;
        // Both ratios compare image pixels with output pixels; the resulting scale is image aspect
        // over view aspect, or its reciprocal, and is at most 1 in both branches.
        if (viewAspect >= imageAspect) {
            scale = (float)this.source.getImageWidth() / viewAspect / (float)this.source.getOutputWidth();
        } else {
            scale = (float)this.source.getImageHeight() / imageAspect / (float)this.source.getOutputHeight();
        }

        float[] point = new float[]{screenX / (float)this.source.getOutputWidth() * 2.0F - 1.0F, -(screenY / (float)this.source.getOutputHeight() * 2.0F - 1.0F), 0.0F, 1.0F};
        Matrix.multiplyMV(point, 0, this.inverseTransform, 0, point, 0);
        if (viewAspect >= imageAspect) {
            point[0] /= scale;
        } else {
            point[1] /= scale;
        }

        float xNorm = (point[0] + this.source.getScaleWidth()) / (this.source.getScaleWidth() * 2.0F);
        float yNorm = (this.source.getScaleHeight() - point[1]) / (this.source.getScaleHeight() * 2.0F);
        return new float[]{xNorm, yNorm};
    }

    /**
     * Compares the image's pixel size times the current scale, not its fitted display size, with
     * the frame view's smaller side. Example: 2000 by 1500 at scale 0.5 gives 750, above a 360 px
     * frame, so true.
     */
    public boolean isImageLargerThanFrame() {
        float scaledWidth = (float)this.source.getImageWidth() * this.transform[0];
        float scaledHeight = (float)this.source.getImageHeight() * this.transform[5];
        int imageMinSide = (int)Math.min(scaledHeight, scaledWidth);
        int frameMinSide = Math.min(this.frameView.getWidth(), this.frameView.getHeight());
        return imageMinSide >= frameMinSide;
    }

    /**
     * Read by the pinch damping and by the reset clamp.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    private BaseRenderer source;
    private RoundMagnifierFrameView frameView;
    private GLSurfaceView glView;
    /**
     * Frame size, margins and padding are fractions of screen width, set by setFrameMetrics.
     */
    private float frameSize;
    private float marginLeft;
    private float marginTop;
    private float padding;
    /**
     * Which top corner the magnifier frame occupies; first set on the first single-finger move.
     */
    private boolean anchoredLeft;
    private boolean layoutInitialized;
    /**
     * Cached from the frame view on first use and edited in place.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private boolean enabled = true;
    private float[] lastMatrix;
    private float[] transform = new float[16];
    /**
     * Raised by cancelAnimation; a background animation stops once its captured value no longer
     * matches.
     */
    private int animationGeneration;
    /**
     * Finger spread at the last pinch step, in view pixels.
     */
    private float lastDistance = 1.0F;
    /**
     * Pinch midpoints in clip space; currentTouch is also the pivot when animateToState clamps to
     * maxScale.
     */
    private PointF lastTouch = new PointF();
    private PointF currentTouch = new PointF();
    private boolean outside;
    private float maxScale = 8.0F;
    private boolean multiTouch = false;
    private float scaleBase = 1.5F;
    /**
     * Six x, y vertices each, in the order written by updateFrameQuad and updateFrameBounds;
     * packedQuads interleaves them for the renderer.
     */
    private float[] frameQuad = new float[12];
    private float[] imageQuad = new float[12];
    private float[] packedQuads = new float[24];
    private final float[] inverseTransform = new float[16];
    /**
     * Image corners transformed by isCornerOutside and read by the edge helpers.
     */
    private float[] cornerOne = new float[4];
    private float[] cornerTwo = new float[4];
    private float[] cornerThree = new float[4];
    private float[] cornerFour = new float[4];
    private RectF viewBounds = new RectF();
    /**
     * Touch offset from the sampled region's center, in view pixels once updateFrameBounds
     * finishes.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Magnifier center in frame-view pixels, clamped to the view by isCenterOutside.
     */
    float centerX;
    float centerY;

    /**
     * Target of a reset animation: scale, translation and a duration in milliseconds, 100 by
     * default.
     */
    private class ZoomState {
        float scale;
        float translateX;
        float translateY;
        int duration;

        private ZoomState() {
            this.duration = 100;
        }
    }
}
