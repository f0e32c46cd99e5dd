/*
 * Abstract Android view that draws one bitmap through a base matrix and animates that matrix
 * toward a fitted, rectangle-focused or tap-zoomed pose. initBaseMatrix runs once the container
 * size and bitmap are both known, from onSizeChanged or the bitmap setters, and fits and centers
 * the bitmap in the container. fitToView, fitRect and zoomAt build a preview pose in tempMatrix,
 * measure how far the mapped bitmap would leave the container, and pass a translation, scale and
 * rotation to animateTo. animateTo writes the whole change into baseMatrix at once and stores
 * per-millisecond speeds. onDraw calls drawFrame, which rebuilds animMatrix from animStartMatrix
 * and the elapsed time until animationTime passes; resetState then ends the animation and drawing
 * falls back to baseMatrix.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.util.TouchGeometry;
import display.DensityUtils;
import app.bitmap.BitmapUtil;
import ui.BitmapUtils;

public abstract class MultiFaceBaseView extends View {
    /**
     * Displayed bitmap; only the setters replace it, and only with a bitmap that
     * BitmapUtils.isAvailable accepts.
     */
    private Bitmap bitmap;
    protected Paint bitmapPaint;
    /**
     * Maps bitmap pixels to view coordinates; as soon as animateTo starts, it already holds the
     * pose the animation ends in.
     */
    protected Matrix baseMatrix;
    /**
     * Gets the same anchor translation as baseMatrix at layout, without the fit scale, and the
     * same rotate, scale and translate steps in animateTo.
     */
    protected Matrix anchorMatrix;
    /**
     * Angle of the bitmap diagonal from its top-left to its bottom-right corner, measured at
     * layout; fitToView subtracts it to find how far the image has been turned since then.
     */
    private float baseAngle;
    private float anchorX;
    private float anchorY;
    private float minMoveDis = 10;

    /**
     * Guard so onSizeChanged lays out only once; onConfigurationChanged clears it so the next size
     * change lays out again.
     */
    protected boolean needsLayout = false;//界面布局变化标志
    protected boolean isLayoutDone = false;
    /**
     * True when the width ratio is the smaller one, so the fitted bitmap spans the full container
     * width.
     */
    protected boolean fitByWidth = true;
    public boolean isAnimating = false;
    /**
     * Per-frame matrix that drawFrame rebuilds from animStartMatrix, which is the copy of
     * baseMatrix taken just before animateTo changed it.
     */
    public Matrix animMatrix = new Matrix();
    public Matrix animStartMatrix = new Matrix();

    //容器尺寸、位置
    protected float containerWidth = 0;
    /**
     * Area the bitmap is fitted into; onSizeChanged fills each side from the view size only while
     * it is still 0.
     */
    protected float containerHeight = 0;
    /**
     * Container top-left in view coordinates; added to viewCenter and subtracted from mapped
     * bounds when gaps are measured.
     */
    private PointF offset;

    //整个bitmap 实际占据的位置
    private float leftGap;//图片左边到容器(非view)的距离GAP,可见范围
    private float topGap;//图片顶部到容器(非view)的距离GAP,可见范围
    //实际内容尺寸
    protected float contentWidth;
    protected float contentHeight;

    //图片宽高
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * On-screen width of the bitmap divided by its pixel width, refreshed by updateScale after
     * each draw.
     */
    private float bitmapScale = 1f;

    //View尺寸
    private float viewWidth;
    private float viewHeight;

    protected float translateX = 0;
    protected float translateY = 0;

    protected float defaultScale = 1f;
    protected float rotationAngle = 0;
    /**
     * Scale that made the bitmap fit the container at layout.
     */
    private float fitScale;
    /**
     * Container size divided by content size on the limiting axis; below 1 means the content
     * overflows the container.
     */
    public float scale = 1;
    /**
     * Upper bound on screen pixels per bitmap pixel for fitRect and zoomAt; initBaseMatrix raises
     * it when the fit itself needs more.
     */
    private float maxScale = 50;
    /**
     * Share of the container that fitRect makes the target rectangle fill on its limiting side;
     * 0.67 leaves about a third as margin.
     */
    private float scaleSize = 0.67F;
    /**
     * Pivot for the shrink step in fitToView when the content is more than maxScale times larger
     * than the container.
     */
    protected PointF focusPoint = new PointF();

    protected int state = 0;
    public boolean isLocked = false;
    protected boolean isSupportRotary = false;
    private BeautyMakeupViewListener beautyMakeupViewListener;

    /**
     * Bitmap-space corners: origin stays at (0,0) and bitmapBottomRight is set to the bitmap size
     * at layout; the mapped fields are scratch outputs.
     */
    protected PointF origin = new PointF(0, 0);
    protected PointF mappedOrigin = new PointF(0, 0);
    protected PointF bitmapBottomRight = new PointF(0, 0);
    protected PointF mappedBottomRight = new PointF(0, 0);
    /**
     * Bounds of the two mapped corners; for rotations by multiples of 90 degrees these two corners
     * give the full bounds of the image.
     */
    private PointF mappedMin = new PointF(0, 0);
    private PointF mappedMax = new PointF(0, 0);
    /**
     * Container center in view coordinates; fitToView, fitRect and zoomAt move content toward this
     * point.
     */
    private PointF viewCenter = new PointF();//view中心点
    /**
     * Pivot for the current animation; drawFrame scales around it and rotates around it after
     * translation.
     */
    public PointF center = new PointF();//默认为图片中心点

    /**
     * Set when animateTo starts a rotation, so resetState reports onRotateReset exactly once when
     * that animation ends.
     */
    private boolean isRotating = false;
    private Bitmap backBlurBitmap;//模糊背景图
    /**
     * A nonzero value turns on the background pass in onDraw, which uses the blur bitmap when it
     * is available and this color otherwise.
     */
    private int backColor;

    /**
     * Start time in milliseconds of the running animation and its duration in milliseconds.
     */
    public long animStartTime = -1;
    public long animationTime = 300;
    /**
     * Per-millisecond rates set by animateTo; a scaleSpeed of 1 marks no scaling and a rotateSpeed
     * of 0 marks no rotation.
     */
    public float motionSpeedX;
    public float motionSpeedY;
    public float scaleSpeed;
    public float rotateSpeed;
    /**
     * Starts as identity and receives the same rotate, scale and translate steps as baseMatrix
     * from every animateTo call.
     */
    protected Matrix targetMatrix;
    /**
     * Scratch matrix used to preview a target pose without touching baseMatrix.
     */
    protected Matrix tempMatrix;

    private Paint strokePaint;
    protected boolean supportGlass = false;//是否有放大镜功能
    private boolean isTouching = false;//是否正在触摸view
    /**
     * Magnifier square of side 2 * handleRadius in the view's top-left corner; beginGlassClip
     * returns null until setIsSupportGlass creates it.
     */
    private RectF glassRect;
    /**
     * Top-right square the magnifier moves to while the finger is inside glassRect; built once
     * from the viewWidth at that moment.
     */
    private RectF glassClipRect;//放大镜剪切区域
    private RectF handleRect;//手柄绘制区域
    private PointF touchPoint = new PointF();//手指触摸点
    private PointF handlePoint = new PointF();//手柄实际位置，跟随touchPoint变化
    private float glassStrokeWidth = 0;//放大镜线宽
    /**
     * Half the side of the magnifier square and of the handle outline drawn around the finger.
     */
    private int handleRadius = DensityUtils.dp2px(65.5f);

    private boolean needDrawBase = true;//是否需要绘制最底下的图层

    /**
     * Reused each draw to avoid allocating a Rect per frame.
     */
    private Rect backBlurRect = new Rect();
    /**
     * Length the longer side of a bitmap is scaled to in limitBitmapSize.
     */
    private final int maxSize = 1280;

    public MultiFaceBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        anchorMatrix = new Matrix();
        tempMatrix = new Matrix();
        targetMatrix = new Matrix();
        offset = new PointF();
        // The matrices and offset must exist before any setter or layout callback runs, so they
        // are created here rather than lazily.
        initPaint();
    }

    private void initPaint() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Animates the bitmap into a valid pose: with checkRotation the given angle is replaced by a
     * snapped one; content that overflows is kept flush with the container edges or centered,
     * unless allowZoom is set; otherwise content is recentered and, unless checkBorder is set,
     * scaled to fill the container.
     */
    public void fitToView(boolean checkRotation, boolean allowZoom, float angle, boolean checkBorder) {
        // Clearing this first makes mapPoint read baseMatrix, which already holds the end pose of
        // any running animation, so measurements start from where the image was heading.
        isAnimating = false;

        mapPoint(origin, mappedOrigin);
        mapPoint(bitmapBottomRight, mappedBottomRight);

        // Midpoint of the mapped diagonal is the on-screen center of the image and becomes the
        // pivot for the animation.
        center.set(
                (mappedOrigin.x + mappedBottomRight.x) / 2f,
                (mappedOrigin.y + mappedBottomRight.y) / 2f
        );

        float realAngle = angle;
        if (checkRotation) {
            //右下角相对中心点的角度与初始角度之差
            realAngle = TouchGeometry.snapAngleToRightAngle(
                    TouchGeometry.angleBetween(mappedBottomRight.x, mappedBottomRight.y, center.x, center.y) - baseAngle);
        }

        //计算最小、最大位置
        tempMatrix.set(baseMatrix);
        // Preview of the pose after rotation, used only to measure the new bounds.
        tempMatrix.postRotate(realAngle, center.x, center.y);

        mapPointWith(origin, mappedOrigin, tempMatrix);
        mapPointWith(bitmapBottomRight, mappedBottomRight, tempMatrix);
        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );

        // Example: a 1080x1920 container and rotated content of 2160x3000 give 0.5 and 0.64, so
        // scale is 0.5 and the width overflows most.
        float bitmapViewWScale = 1.0f * containerWidth / (mappedMax.x - mappedMin.x);
        float bitmapViewHScale = 1.0f * containerHeight / (mappedMax.y - mappedMin.y);
        scale = Math.min(bitmapViewWScale, bitmapViewHScale);

        //缩放、移动范围
        if (!(scale >= 1.0f) && !allowZoom) {
            float realScale = 1.0f;
            float translateX = 0;
            float translateY = 0;
            // fitScale is how many times larger the content is than the container; with scale 0.01
            // it is 100, at least maxScale 50, so realScale 0.5 shrinks the content to 50 times
            // the container.
            float fitScale = 1 / scale;//最小显示、最大显示不能超过maxScale
            if (fitScale >= maxScale) {
                realScale = scale * maxScale;

                // Scaling about focusPoint moves the content center, and the animation scales
                // about center instead, so that shift is kept and added to the final translation
                // to land on the previewed pose.
                tempMatrix.postScale(realScale, realScale, focusPoint.x, focusPoint.y);
                mapPointWith(origin, mappedOrigin, tempMatrix);
                mapPointWith(bitmapBottomRight, mappedBottomRight, tempMatrix);

                mappedMin.set(
                        Math.min(mappedOrigin.x, mappedBottomRight.x),
                        Math.min(mappedOrigin.y, mappedBottomRight.y)
                );
                mappedMax.set(
                        Math.max(mappedOrigin.x, mappedBottomRight.x),
                        Math.max(mappedOrigin.y, mappedBottomRight.y)
                );
                translateX = (mappedOrigin.x + mappedBottomRight.x) / 2f - center.x;
                translateY = (mappedOrigin.y + mappedBottomRight.y) / 2f - center.y;
            }

            // Positive gaps mean an empty strip between the container's left or top edge and the
            // content.
            leftGap = mappedMin.x - offset.x;
            topGap = mappedMin.y - offset.y;
            contentHeight = mappedMax.y - mappedMin.y;
            contentWidth = mappedMax.x - mappedMin.x;

            // Four cases by the sign of each gap: a positive gap is closed by moving toward that
            // edge by its size, and a non-positive one by moving toward the far edge just enough
            // to close any strip there.
            if (leftGap > 0) {
                if (topGap < 0) {
                    float outOfLeft = -leftGap;
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    // An axis where the content is smaller than the container is centered instead;
                    // container 1000, content 800 and gap 300 give -(300 - 100) = -200, leaving
                    // 100 on each side.
                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    // Adds the shift from the maxScale shrink, which is 0 when no shrink happened.
                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, realScale, realAngle, center.x, center.y);
                } else {
                    float outOfLeft = -leftGap;
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, realScale, realAngle, center.x, center.y);
                }
            } else {
                if (topGap < 0) {
                    // Container 1000, content 1500 and leftGap -700 put the right edge at 800, so
                    // the content moves right by 200 to close the strip.
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, realScale, realAngle, center.x, center.y);
                } else {
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, realScale, realAngle, center.x, center.y);
                }
            }
        } else if (!checkBorder) {
            // Content already fits, or zooming is allowed: moves the image center to viewCenter
            // and scales by scale, so a scale of 1.2 grows the content by 20% until it touches the
            // limiting side.
            animateTo(viewCenter.x - center.x, viewCenter.y - center.y, scale, realAngle, center.x, center.y);
        } else {
            // checkBorder keeps the size and only recenters and rotates.
            animateTo(viewCenter.x - center.x, viewCenter.y - center.y, 1.0f, realAngle, center.x, center.y);
        }
    }

    /**
     * Ends the animation, unlocks input, clears both animation matrices and restores the 300 ms
     * duration, so setAnimationTime lasts only until the next animation ends.
     */
    public void resetState() {
        isAnimating = false;
        isLocked = false;
        animMatrix.reset();
        animStartMatrix.reset();
        animationTime = 300;
        if (isRotating && beautyMakeupViewListener != null) {
            isRotating = false;
            beautyMakeupViewListener.onRotateReset();
        }
    }

    /**
     * While animating, points are mapped through the frame shown on screen; a null src or dst
     * leaves dst untouched.
     */
    public void mapPoint(PointF src, PointF dst) {
        if (src == null || dst == null) {
            return;
        }
        float[] matrixPoint = new float[]{src.x, src.y};
        if (isAnimating) {
            animMatrix.mapPoints(matrixPoint);
        } else {
            baseMatrix.mapPoints(matrixPoint);
        }
        dst.set(matrixPoint[0], matrixPoint[1]);
    }

    public void mapPointWith(PointF src, PointF dst, Matrix matrix) {
        if (src == null || dst == null || matrix == null) {
            return;
        }
        float[] point = new float[]{src.x, src.y};
        matrix.mapPoints(point);
        dst.set(point[0], point[1]);
    }

    /**
     * Expects rect in fractions of the bitmap size (0 to 1) and overwrites it with view
     * coordinates; the rectangle is zoomed to fill scaleSize of the container and centered, with
     * overflow clamped as in fitToView.
     */
    public void fitRect(RectF rect) {
        isAnimating = false;
        if (rect == null) {
            return;
        }

        float angle = 0;

        //映射到view上
        rect.left *= bitmapWidth;
        rect.right *= bitmapWidth;
        rect.top *= bitmapHeight;
        rect.bottom *= bitmapHeight;
        baseMatrix.mapRect(rect, rect);

        float rectCenterX = rect.centerX();
        float rectCenterY = rect.centerY();
        // Container width 1000, scaleSize 0.67 and rect width 200 give 3.35; the smaller of the
        // two ratios keeps the whole rect inside.
        float scaleX = containerWidth * scaleSize / rect.width();
        float scaleY = containerHeight * scaleSize / rect.height();
        float rectScale = scaleX < scaleY ? scaleX : scaleY;

        mapPoint(origin, mappedOrigin);
        mapPoint(bitmapBottomRight, mappedBottomRight);
        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );

        // separateScale is the current number of screen pixels per bitmap pixel; with
        // separateScale 20 and rectScale 4 the product 80 exceeds maxScale 50, so fitScale becomes
        // 2.5.
        float bitmapViewWidthScale = 1.0f * (mappedMax.x - mappedMin.x) / bitmapWidth;
        float bitmapViewHeightScale = 1.0f * (mappedMax.y - mappedMin.y) / bitmapHeight;
        float separateScale = Math.min(bitmapViewWidthScale, bitmapViewHeightScale);
        float fitScale = rectScale * separateScale > maxScale ? maxScale / separateScale : rectScale;

        center.set(rectCenterX, rectCenterY);

        tempMatrix.set(baseMatrix);
        tempMatrix.postRotate(0, center.x, center.y);
        tempMatrix.postScale(fitScale, fitScale, rectCenterX, rectCenterY);
        // Moves the rectangle's center to viewCenter.
        float translateX = viewCenter.x - rectCenterX;
        float translateY = viewCenter.y - rectCenterY;
        tempMatrix.postTranslate(translateX, translateY);

        mapPointWith(origin, mappedOrigin, tempMatrix);
        mapPointWith(bitmapBottomRight, mappedBottomRight, tempMatrix);

        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );

        // The preview's bounds are measured against the container again; when the zoomed content
        // fits inside, no animation starts and the view is only unlocked.
        bitmapViewWidthScale = 1.0f * containerWidth / (mappedMax.x - mappedMin.x);
        bitmapViewHeightScale = 1.0f * containerHeight / (mappedMax.y - mappedMin.y);
        float baseScale = Math.min(bitmapViewWidthScale, bitmapViewHeightScale);

        if (baseScale < 1) {
            leftGap = mappedMin.x - offset.x;
            topGap = mappedMin.y - offset.y;
            contentHeight = mappedMax.y - mappedMin.y;
            contentWidth = mappedMax.x - mappedMin.x;
            // Same four-way clamp as fitToView, here pivoting on the rectangle center with the
            // capped fitScale.
            if (leftGap > 0) {
                if (topGap < 0) {
                    float outOfLeft = -leftGap;
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, rectCenterX, rectCenterY);
                } else {
                    float outOfLeft = -leftGap;
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, rectCenterX, rectCenterY);
                }
            } else {
                if (topGap < 0) {
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, rectCenterX, rectCenterY);
                } else {
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, rectCenterX, rectCenterY);
                }
            }
        } else {
            isLocked = false;
        }
    }

    /**
     * 在触摸点处放大
     */
    public void zoomAt(MotionEvent event) {
        isAnimating = false;
        // Fixed 4x zoom step, capped like fitRect so screen pixels per bitmap pixel stay within
        // maxScale.
        float doubleTapScale = 4f;
        float angle = 0;
        float x = event.getX();
        float y = event.getY();

        mapPoint(origin, mappedOrigin);
        mapPoint(bitmapBottomRight, mappedBottomRight);
        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );

        float bitmapViewWidthScale = 1.0f * (mappedMax.x - mappedMin.x) / bitmapWidth;
        float bitmapViewHeightScale = 1.0f * (mappedMax.y - mappedMin.y) / bitmapHeight;
        float separateScale = Math.min(bitmapViewWidthScale, bitmapViewHeightScale);
        float fitScale = doubleTapScale * separateScale > maxScale ? maxScale / separateScale : doubleTapScale;

        // The tapped point is the pivot, and the translation below brings it to viewCenter.
        center.set(x, y);

        tempMatrix.set(baseMatrix);
        tempMatrix.postRotate(0, center.x, center.y);
        tempMatrix.postScale(fitScale, fitScale, x, y);
        float translateX = viewCenter.x - x;
        float translateY = viewCenter.y - y;
        tempMatrix.postTranslate(translateX, translateY);

        mapPointWith(origin, mappedOrigin, tempMatrix);
        mapPointWith(bitmapBottomRight, mappedBottomRight, tempMatrix);

        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );

        bitmapViewWidthScale = 1.0f * containerWidth / (mappedMax.x - mappedMin.x);
        bitmapViewHeightScale = 1.0f * containerHeight / (mappedMax.y - mappedMin.y);
        float baseScale = Math.min(bitmapViewWidthScale, bitmapViewHeightScale);

        // If the zoomed content would fit the container, nothing animates and the view is only
        // unlocked.
        if (baseScale < 1) {
            leftGap = mappedMin.x - offset.x;
            topGap = mappedMin.y - offset.y;
            contentHeight = mappedMax.y - mappedMin.y;
            contentWidth = mappedMax.x - mappedMin.x;
            if (leftGap > 0) {
                if (topGap < 0) {
                    float outOfLeft = -leftGap;
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, x, y);
                } else {
                    float outOfLeft = -leftGap;
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, x, y);
                }
            } else {
                if (topGap < 0) {
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = Math.max(containerHeight - (topGap + contentHeight), 0);

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, x, y);
                } else {
                    float outOfLeft = Math.max(containerWidth - (leftGap + contentWidth), 0);
                    float outOfTop = -topGap;

                    float maxRemainTop = (contentHeight < containerHeight) ? -(topGap + (contentHeight - containerHeight) / 2) : outOfTop;
                    float maxRemainLeft = (contentWidth < containerWidth) ? -(leftGap + (contentWidth - containerWidth) / 2) : outOfLeft;

                    maxRemainLeft += translateX;
                    maxRemainTop += translateY;

                    animateTo(maxRemainLeft, maxRemainTop, fitScale, angle, x, y);
                }
            }
        } else {
            isLocked = false;
        }
    }

    /**
     * Draws a square outline of side 2 * handleRadius around handlePoint, so beginGlassClip must
     * have placed handlePoint first; the stroke width is read once, when the paint is first
     * created.
     */
    protected void drawHandle(Canvas canvas) {
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setFilterBitmap(true);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(glassStrokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        if (handleRect == null) {
            handleRect = new RectF();
        }
        handleRect.set(handlePoint.x - handleRadius, handlePoint.y - handleRadius, handlePoint.x + handleRadius, handlePoint.y + handleRadius);
        canvas.drawRect(handleRect, strokePaint);
    }

    /**
     * Each frame restarts from animStartMatrix and applies elapsed time times each speed: scale
     * about center, then translate, then rotate about the moved center. A 2x zoom over 300 ms has
     * scaleSpeed 1/300, so at 150 ms the factor is 1.5.
     */
    public void drawFrame(Canvas canvas, boolean needDrawBase) {
        if (isAnimating) {
            animMatrix.set(animStartMatrix);
            long now = System.currentTimeMillis();
            long deltaTime = now - animStartTime;
            if (deltaTime <= animationTime) {
                float scaleCenterX = center.x;
                float scaleCenterY = center.y;
                if (scaleSpeed != 1) {
                    animMatrix.postScale(1 + deltaTime * scaleSpeed, 1 + deltaTime * scaleSpeed, scaleCenterX, scaleCenterY);
                }
                float translateX = deltaTime * motionSpeedX;
                float translateY = deltaTime * motionSpeedY;
                animMatrix.postTranslate(translateX, translateY);

                if (rotateSpeed != 0) {
                    float rotateDegree = deltaTime * rotateSpeed;
                    animMatrix.postRotate(rotateDegree, scaleCenterX + translateX, scaleCenterY + translateY);
                }

                if (needDrawBase) {
                    canvas.drawBitmap(bitmap, animMatrix, bitmapPaint);
                    drawExtra(canvas, animMatrix);
                }
                // Schedules the next frame; without it the animation would stop until something
                // else redraws the view.
                invalidate();
            } else {
                // Past the duration, drawing switches to baseMatrix, which already holds the end
                // pose, so the last frame lands exactly on it.
                resetState();
                if (needDrawBase) {
                    canvas.drawBitmap(bitmap, baseMatrix, bitmapPaint);
                    drawExtra(canvas, baseMatrix);
                }
            }
        } else if (needDrawBase) {
            canvas.drawBitmap(bitmap, baseMatrix, bitmapPaint);
            drawExtra(canvas, baseMatrix);

            float[] values = new float[9];
            baseMatrix.getValues(values);
            StringBuilder builder = new StringBuilder();
            for (float value : values) {
                builder.append(value);
            }
            com.renvozo.pug.core.a_2.a("size_bitmap", bitmap.getWidth() + "," + bitmap.getHeight() + "  :" + builder.toString());
        }
    }

    /**
     * Jumps to the end of the animation: draws the frame at the full duration, then resets and
     * draws baseMatrix in the same pass.
     */
    public void drawAnimationEnd(Canvas canvas, boolean needDrawBase) {
        if (isAnimating) {
            animMatrix.set(animStartMatrix);

            float scaleCenterX = center.x;
            float scaleCenterY = center.y;
            if (scaleSpeed != 1) {
                animMatrix.postScale(1 + animationTime * scaleSpeed, 1 + animationTime * scaleSpeed, scaleCenterX, scaleCenterY);
            }
            float translateX = animationTime * motionSpeedX;
            float translateY = animationTime * motionSpeedY;
            animMatrix.postTranslate(translateX, translateY);

            if (rotateSpeed != 0) {
                float rotateDegree = animationTime * rotateSpeed;
                animMatrix.postRotate(rotateDegree, scaleCenterX + translateX, scaleCenterY + translateY);
            }

            if (needDrawBase) {
                canvas.drawBitmap(bitmap, animMatrix, bitmapPaint);
                drawExtra(canvas, animMatrix);
            }

            invalidate();

            resetState();
            if (needDrawBase) {
                canvas.drawBitmap(bitmap, baseMatrix, bitmapPaint);
                drawExtra(canvas, baseMatrix);
            }
        } else if (needDrawBase) {
            canvas.drawBitmap(bitmap, baseMatrix, bitmapPaint);
            drawExtra(canvas, baseMatrix);
        }
    }

    /**
     * Returns null when there is no magnifier or no finger down; otherwise saves the canvas, clips
     * it to the magnifier and translates so handlePoint maps to the magnifier center, and the
     * caller has to restore the canvas afterwards.
     */
    protected Canvas beginGlassClip(Canvas canvas) {
        if (glassRect == null || !isTouching) {
            return null;
        }

        handlePoint.set(touchPoint.x, touchPoint.y);
        canvas.save();

        // Clamps the handle so its square stays inside the view; with handleRadius 200, a touch at
        // (50, 600) puts the handle at (200, 600).
        if (touchPoint.x < handleRadius) {
            handlePoint.x = handleRadius;
        }
        if (touchPoint.y < handleRadius) {
            handlePoint.y = handleRadius;
        }
        if (touchPoint.x > viewWidth - handleRadius) {
            handlePoint.x = viewWidth - handleRadius;
        }
        if (touchPoint.y > viewHeight - handleRadius) {
            handlePoint.y = viewHeight - handleRadius;
        }

        // The top-left magnifier centers on (handleRadius, handleRadius) and the top-right one on
        // (viewWidth - handleRadius, handleRadius); each translation moves handlePoint onto that
        // center.
        if (glassRect.contains(touchPoint.x, touchPoint.y)) {//要避开放大镜
            if (glassClipRect == null) {
                glassClipRect = new RectF(
                        viewWidth - 2 * handleRadius, 0, viewWidth, 2 * handleRadius);
            }
            canvas.clipRect(glassClipRect);
            canvas.translate(viewWidth - handleRadius - handlePoint.x, handleRadius - handlePoint.y);
        } else {
            canvas.clipRect(glassRect);
            canvas.translate(handleRadius - handlePoint.x, handleRadius - handlePoint.y);
        }
        return canvas;
    }

    /**
     * Hook run right after the bitmap is drawn, with the same matrix, so subclass overlays stay
     * aligned during animation.
     */
    protected void drawExtra(Canvas canvas, Matrix matrix) {
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    /**
     * Before layout has stored the size, falls back to the bitmap itself; with neither, returns 0.
     */
    public float getBitmapHeight() {
        if (bitmapHeight > 0) {
            return bitmapHeight;
        }
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        return 0;
    }

    /**
     * Returns the live matrix, so changes made by the caller alter what is drawn.
     */
    public Matrix getBitmapMatrix() {
        return isAnimating ? animMatrix : baseMatrix;
    }

    public float getBitmapScale() {
        return bitmapScale;
    }

    public float getBitmapWidth() {
        if (bitmapWidth > 0) {
            return bitmapWidth;
        }
        if (bitmap != null) {
            return bitmap.getWidth();
        }
        return 0f;
    }

    public Bitmap getDisplayBitmap() {
        return bitmap;
    }

    public float getFitScale() {
        return fitScale;
    }

    /**
     * Maps view coordinates back to bitmap pixels; if baseMatrix cannot be inverted, Matrix.invert
     * leaves the new matrix as identity.
     */
    public Matrix getImageInvertMatrix() {
        Matrix matrix = new Matrix();
        baseMatrix.invert(matrix);
        return matrix;
    }

    public float getMinMoveDis() {
        return minMoveDis;
    }

    public float getScale() {
        return scale;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    /**
     * Needs an available bitmap and a nonzero container; otherwise it returns and leaves the
     * matrices unchanged. A 4000x3000 bitmap in a 1080x1920 container gives ratios 0.27 and 0.64,
     * so fitScale is 0.27, the bitmap becomes 1080x810, and anchorY is 960 - 405 = 555.
     */
    public void initBaseMatrix() {
        if (!BitmapUtils.isAvailable(bitmap)) {
            return;
        }
        float displayWidth = containerWidth;
        float displayHeight = containerHeight;
        if (displayWidth == 0 || displayHeight == 0) {
            return;
        }
        baseMatrix.reset();
        anchorMatrix.reset();

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // Bitmap-space diagonal angle, taken before any scaling or rotation, as the reference for
        // fitToView.
        baseAngle = TouchGeometry.angleBetween(bitmapWidth, bitmapHeight, 0, 0);
        // Bitmap-space midpoint; fitToView replaces it with the mapped center before using it as a
        // pivot.
        center.set(bitmapWidth / 2f, bitmapHeight / 2f);
        bitmapBottomRight.set(bitmapWidth, bitmapHeight);

        float scaleWidth = 1.0f * displayWidth / bitmapWidth;
        float scaleHeight = 1.0f * displayHeight / bitmapHeight;
        viewCenter.set(displayWidth / 2f + offset.x, displayHeight / 2f + offset.y);
        fitByWidth = scaleWidth < scaleHeight;
        scale = fitScale = Math.min(scaleWidth, scaleHeight);

        // Keeps maxScale at least as large as the fit; a 10x10 bitmap in a 1080-wide container
        // fits at 108, so maxScale becomes 108.
        if (fitScale > maxScale) {
            maxScale = fitScale;
        }
        baseMatrix.postScale(fitScale, fitScale);

        float scaledBitmapWidth = bitmapWidth * fitScale;
        float scaledBitmapHeight = bitmapHeight * fitScale;

        anchorX = displayWidth / 2f - scaledBitmapWidth / 2f;
        anchorY = displayHeight / 2f - scaledBitmapHeight / 2f;

        baseMatrix.postTranslate(anchorX, anchorY);
        anchorMatrix.postTranslate(anchorX, anchorY);

        isLayoutDone = true;
    }

    /**
     * Turns a rect given in fractions of the bitmap into view coordinates through baseMatrix,
     * changing and returning the same object.
     */
    public RectF scaleRectToBitmap(@NonNull RectF rectF) {
        float bitmapWidth = getBitmapWidth();
        float bitmapHeight = getBitmapHeight();
        rectF.left *= bitmapWidth;
        rectF.top *= bitmapHeight;
        rectF.right *= bitmapWidth;
        rectF.bottom *= bitmapHeight;
        baseMatrix.mapRect(rectF);
        return rectF;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        needsLayout = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backColor != 0) {
            canvas.save();
            if (BitmapUtils.isAvailable(backBlurBitmap)) {
                backBlurRect.set(0, 0, (int) viewWidth, (int) viewHeight);
                canvas.drawBitmap(backBlurBitmap, backBlurRect, backBlurRect, bitmapPaint);
            } else {
                canvas.drawColor(backColor);
            }
            canvas.restore();
        }
        // Without a usable bitmap only the background is drawn.
        if (!BitmapUtils.isAvailable(bitmap)) {
            return;
        }
        drawFrame(canvas, needDrawBase);
        // Runs after drawing so scale and bitmapScale describe the frame just shown.
        updateScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!needsLayout) {
            needsLayout = true;
            viewWidth = w;
            viewHeight = h;

            if (containerWidth == 0) {
                containerWidth = viewWidth;
            }
            if (containerHeight == 0) {
                containerHeight = viewHeight;
            }
            if (bitmap != null) {
                initBaseMatrix();
            }
            if (beautyMakeupViewListener != null) {
                beautyMakeupViewListener.onViewSizeReady();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!supportGlass) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                touchPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                touchPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                isTouching = false;
                break;
        }
        return false;
    }

    public void recycle() {
        BitmapUtils.recycle(bitmap);
    }

    public abstract void onScaleUpdated(float newScale);

    /**
     * Tests against the bitmap's bounds under baseMatrix; points on an edge count as inside.
     */
    public boolean isOutside(float display_x, float display_y) {
        RectF rectF = new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
        baseMatrix.mapRect(rectF);
        if (display_x < rectF.left || display_x > rectF.right || display_y > rectF.bottom || display_y < rectF.top) {
            return true;
        }
        return false;
    }

    /**
     * An unavailable bitmap is ignored and the old one kept; needFit refits and discards any pan,
     * zoom or rotation.
     */
    public void setBitmapAndInvalidate(Bitmap bmp, boolean needFit) {
        if (BitmapUtils.isAvailable(bmp)) {
            bitmap = bmp;
            if (needFit) {
                initBaseMatrix();
            }
            invalidate();
        }
    }

    /**
     * Same as setBitmapAndInvalidate without requesting a redraw.
     */
    public void setBitmapSilently(Bitmap bmp, boolean needFit) {
        if (BitmapUtils.isAvailable(bmp)) {
            bitmap = bmp;
            if (needFit) {
                initBaseMatrix();
            }
        }
    }

    public void setAnchorX(float f) {
        anchorX = f;
    }

    public void setAnchorY(float f) {
        anchorY = f;
    }

    public void setAnimationTime(long time) {
        animationTime = time;
    }

    public void setBackBlurBitmap(Bitmap backBlurBitmap) {
        this.backBlurBitmap = backBlurBitmap;
    }

    public void setBeautyMakeupViewListener(BeautyMakeupViewListener listener) {
        beautyMakeupViewListener = listener;
    }

    public void setBitmapBackColor(int color) {
        this.backColor = color;
    }

    /**
     * Copies the values into baseMatrix; any running animation keeps going from its own start
     * matrix.
     */
    public void setBitmapMatrix(Matrix matrix) {
        baseMatrix.reset();
        baseMatrix.set(matrix);
    }

    public void setFitScale(float scale) {
        fitScale = scale;
    }

    public void setIsNeedDrawBase(boolean needDrawBase) {
        this.needDrawBase = needDrawBase;
    }

    /**
     * Creates the magnifier rect once and sets the stroke to 1.5 dp in pixels; turning support off
     * keeps both.
     */
    public void setIsSupportGlass(boolean supportGlass) {
        this.supportGlass = supportGlass;
        if (supportGlass) {
            if (glassRect == null) {
                glassRect = new RectF(0, 0, 2 * handleRadius, 2 * handleRadius);
            }
            if (glassStrokeWidth == 0) {
                glassStrokeWidth = DensityUtils.getDensity(BaseApplication.getApplication()) * 1.5f;
            }
        }
    }

    public void setIsSupportRotary(boolean isSupportRotary) {
        this.isSupportRotary = isSupportRotary;
    }

    public void setLock(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public void setScaleSize(float scaleSize) {
        this.scaleSize = scaleSize;
    }

    /**
     * Scales a valid bitmap up or down whenever its longer side is not exactly maxSize; 4000x3000
     * and 640x480 both become 1280x960.
     */
    public Bitmap limitBitmapSize(Bitmap srcBitmap) {
        if (BitmapUtil.isValid(srcBitmap)) {
            int srcW = srcBitmap.getWidth();
            int srcH = srcBitmap.getHeight();
            if (Math.max(srcW, srcH) != maxSize) {
                //新的尺寸
                float[] dstSize = computeSize(srcW, srcH);
                srcBitmap = BitmapUtil.scaleBitmap(srcBitmap, dstSize[0], dstSize[1], true, false);
            }
        }
        return srcBitmap;
    }

    /**
     * Does nothing when the change is the identity. Speeds are change divided by animationTime, so
     * animationTime must be positive; a 300 px move over 300 ms is 1 px/ms. baseMatrix gets the
     * full change at once, rotate then scale then translate about the given pivot, and input is
     * locked until resetState.
     */
    public void animateTo(
            float animateTranslateX,
            float animateTranslateY,
            float animateScale,
            float rotateDegree,
            float animateRotateX,
            float animateRotateY
    ) {
        if (animateTranslateX != 0
                || animateTranslateY != 0
                || animateScale != 1
                || rotateDegree != 0) {

            motionSpeedX = animateTranslateX / animationTime;
            motionSpeedY = animateTranslateY / animationTime;

            scaleSpeed = 1;
            if (animateScale != 1) {
                scaleSpeed = (animateScale - 1) / animationTime;
            }
            rotateSpeed = 0;
            if (rotateDegree != 0) {
                isRotating = true;
                rotateSpeed = rotateDegree / animationTime;
            }
            //与baseMatrix有相同的初始状态，但中间矩阵变了
            animStartMatrix.set(baseMatrix);
            isLocked = true;
            isAnimating = true;
            animStartTime = System.currentTimeMillis();
            //合并
            baseMatrix.postRotate(rotateDegree, animateRotateX, animateRotateY);
            baseMatrix.postScale(animateScale, animateScale, animateRotateX, animateRotateY);
            baseMatrix.postTranslate(animateTranslateX, animateTranslateY);
            anchorMatrix.postRotate(rotateDegree, animateRotateX, animateRotateY);
            anchorMatrix.postScale(animateScale, animateScale, animateRotateX, animateRotateY);
            anchorMatrix.postTranslate(animateTranslateX, animateTranslateY);
            targetMatrix.postRotate(rotateDegree, animateRotateX, animateRotateY);
            targetMatrix.postScale(animateScale, animateScale, animateRotateX, animateRotateY);
            targetMatrix.postTranslate(animateTranslateX, animateTranslateY);

            // Subclasses receive the relative factor for this step, not the absolute scale.
            onScaleUpdated(animateScale);
        }
    }

    /**
     * Recomputes both scales from the matrix currently shown; bitmapScale uses the horizontal
     * span, which after a 90 degree turn is the bitmap's height on screen.
     */
    public void updateScale() {
        mapPoint(origin, mappedOrigin);
        mapPoint(bitmapBottomRight, mappedBottomRight);
        mappedMin.set(
                Math.min(mappedOrigin.x, mappedBottomRight.x),
                Math.min(mappedOrigin.y, mappedBottomRight.y)
        );
        mappedMax.set(
                Math.max(mappedOrigin.x, mappedBottomRight.x),
                Math.max(mappedOrigin.y, mappedBottomRight.y)
        );
        float bitmapViewScaleX = 1.0f * containerWidth / (mappedMax.x - mappedMin.x);
        float bitmapViewScaleY = 1.0f * containerHeight / (mappedMax.y - mappedMin.y);
        scale = Math.min(bitmapViewScaleX, bitmapViewScaleY);
        bitmapScale = 1.0f * (mappedMax.x - mappedMin.x) / bitmapWidth;
    }

    public interface ActionListener {
        void onActionTriggered();
    }

    /**
     * Copies the coordinates, so later changes to the caller's PointF have no effect; a null
     * argument throws.
     */
    public void setFocusPoint(PointF focusPoint) {
        this.focusPoint.x = focusPoint.x;
        this.focusPoint.y = focusPoint.y;
    }

    /**
     * Sets the longer side to maxSize and scales the other in proportion; 3000x4000 gives
     * 960x1280, and a square falls to the second branch with both sides 1280.
     */
    private float[] computeSize(int srcW, int srcH) {
        float[] xy = new float[2];
        if (srcW > srcH) {
            xy[0] = maxSize;
            xy[1] = srcH * (maxSize / (float) srcW);
        } else {
            xy[0] = srcW * (maxSize / (float) srcH);
            xy[1] = maxSize;
        }
        return xy;
    }

    /**
     * onRotateReset comes from resetState after a rotating animation ends; onViewSizeReady comes
     * from the first onSizeChanged after fitting.
     */
    public interface BeautyMakeupViewListener {
        void onRotateReset();

        void onViewSizeReady();
    }
}
