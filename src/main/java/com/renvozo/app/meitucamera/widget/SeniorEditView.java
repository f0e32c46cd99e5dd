/*
 * Crop-frame overlay for an image editor. It fits an image of size imageRect into the view with a
 * centring matrix and keeps the crop rectangle (cropRectF) in view coordinates. It darkens
 * everything outside the crop, draws a border with third-lines and a pixel-size label, and places
 * eight child handle views at the crop's corners and edge midpoints. One finger inside the crop
 * drags it, two fingers inside scale it about its centre, and a handle drag resizes it through
 * moveCorner. Every change goes through layoutCropRect, which clamps to the displayed image,
 * repositions the handles and recomputes the size label. The image size must be set before the
 * first size change or before resetCrop, because initCropRect returns early while imageRect is
 * null or empty.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.renvozo.common.ImageCache;
import display.DensityUtils;
import com.renvozo.debug.Logger;

/**
 * 提供图片裁剪 view
 */
public final class SeniorEditView extends ViewGroup implements View.OnTouchListener {

    /**
     * Only the first onSizeChanged runs initCropRect. The flag is set even when that run returns
     * early because no image size was given yet, so a later crop setup then needs resetCrop.
     */
    private boolean layoutDone = false; // 首次布局
    /**
     * Set when both image sides, in scaled pixels, are at or below minimumCropLength; initCropRect
     * then makes the whole image the crop and locks touch.
     */
    private boolean cropFitted = false; // 真实显示的图片是否小于最小的裁剪大小
    /**
     * Written only by applyVisibleSize, as the starting rectangle of the ratio-change animation.
     */
    private final RectF previousCropRectF = new RectF(); // 记录上一次的裁剪区域，用于裁剪框变化的动画
    /**
     * Displayed image bounds in view coordinates, rebuilt by initCropRect through imageMatrix;
     * restoreCropState may overwrite it from the cache.
     */
    private RectF imageRectF = new RectF(); //图片经过矩阵转换后在view上绘制的区域
    private RectF cropRectF = new RectF(); //裁剪的区域
    /**
     * Drawn as the hole in the dark mask; outside animations onDraw copies cropRectF into it each
     * frame.
     */
    private RectF animatedRectF = new RectF(); //动画中的裁剪区域，动画结束后会和 crpRectF 相等
    private RectF scaleStartRectF = new RectF(); //开始缩放时的裁剪区域
    /**
     * getCropSelectedRectFRatio reuses and returns this same object, so each call overwrites the
     * values an earlier caller received.
     */
    private RectF cropRatioRectF = new RectF(); //裁剪区域相对图片的比例
    /**
     * Crop bounds in image pixels multiplied by displayRatio, rounded half up; its width and
     * height form the "WxH" label.
     */
    private Rect cropRect = new Rect(); //四舍五入的裁剪区域，用于获取尺寸
    private String sizeText = ""; //裁剪尺寸的文本显示
    private Rect textbounds = new Rect();
    /**
     * Maps image pixel coordinates to view coordinates (scale plus translation); resetCrop sets it
     * back to identity before initCropRect rebuilds it.
     */
    private Matrix imageMatrix = new Matrix(); //将图片经过矩阵变换后到 view 上
    /**
     * Scratch matrix reused by getCropSelectedRectF for the inverse mapping.
     */
    private Matrix inverseMatrix = new Matrix();
    /**
     * Image size in pixels with origin (0,0); null until setImageBounds runs, and most geometry
     * methods read its width and height.
     */
    private Rect imageRect; //图片大小
    /**
     * A zero in either component means free cropping (isFreeCut). Otherwise the crop keeps the x:y
     * aspect and the four edge handles are hidden.
     */
    private Point cropRatio = new Point(0, 0); //裁剪比例
    /**
     * Multiplier from image pixels to the pixel units compared with minimumCropLength and shown in
     * the label; setDisplayRatio accepts only positive values.
     */
    private float displayRatio = 1f;
    /**
     * Set by onSizeChanged; while either value is zero, applyVisibleSize refuses to change the
     * crop.
     */
    private int viewWidth; //ClipView 尺寸
    private int viewHeight;

    /**
     * Indexed like cornerViews and created lazily on the first press of each handle. Each entry
     * holds where the finger first touched, in that handle's own coordinates.
     */
    private PointF[] cornerTouchPoints = new PointF[8]; //记录八个控制点按下时的触摸位置
    /**
     * Per-handle flag that turns true once the finger passes the touch slop, and false again on
     * release.
     */
    private boolean[] cornerDragged = new boolean[8];
    private Drawable cornerLeftTop = null;
    private Drawable cornerRightTop = null;
    private Drawable cornerLeftBottom = null;
    private Drawable cornerRightBottom = null;
    private Drawable horizontalHandle;
    private Drawable verticalHandle;
    private int cornerPadding;
    /**
     * Indexes 0 to 3 are the corners clockwise from top-left (LT, RT, RB, LB); 4 to 7 are the top,
     * right, bottom and left edge midpoints, matching the point order in layoutCropRect.
     */
    private ImageView[] cornerViews = new ImageView[8];

    /**
     * Minimum crop size in view pixels, computed by computeCropSize and enforced by scaleCrop and
     * moveCorner.
     */
    private float minCropWidth; //最小裁剪尺寸
    private float minCropHeight;

    private Path maskPath = new Path(); //用于裁剪区域以外的mask 绘制
    private Paint borderPaint; //裁剪区域边框
    private Paint maskPaint; //裁剪区域之外的阴影
    private Paint textPaint; //尺寸文本
    private Paint bitmapPaint;

    private TouchMode touchMode = TouchMode.MODE_NONE; //触摸模式
    private PointF dragStartPoint = new PointF(); //拖动开始的位置
    private PointF firstPointer = new PointF(); //双指缩放时记录两手指点
    private PointF secondPointer = new PointF();
    private float startSpacing; //双指缩放时的两手指距离

    /**
     * Measured in scaled image pixels; zero turns off the pixel-size checks in initCropRect,
     * computeCropSize and applyVisibleSize.
     */
    private int minimumCropLength = 80;
    private CropErrorListener errorListener;
    private CropTouchListener cutTouchListener = null;
    /**
     * Lets onAdjustStart fire only on the change from not adjusting to adjusting; it goes back to
     * false only through resetCrop.
     */
    private boolean isAdjusting = false;

    private RectF animStartRectF = new RectF(); //动画中裁剪框开始的区域
    private RectF animEndRectF = new RectF(); //动画中裁剪框结束的区域
    /**
     * Replaced by computeAnimSpeed with 200, 300, 400 or 600 depending on how much the crop size
     * changes.
     */
    private long animDuration = 300; //动画时间，默认300ms
    private boolean isAnimating = false;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis while animating, -1 otherwise.
     */
    private long animStartTime = -1; //动画开始时间
    /**
     * Edge speeds in view pixels per millisecond; onDraw multiplies them by elapsed time.
     */
    private float[] animSpeed = new float[4]; //四个方向移动的速度 {left,right,top,bottom}

    /**
     * While in MODE_LOCK, both onTouchEvent and onTouch consume every event and do nothing;
     * resetTouchMode, also called from resetCrop, clears it.
     */
    private enum TouchMode {
        MODE_NONE,
        MODE_DRAG,
        MODE_SCALE,
        MODE_LOCK
    }

    /**
     * getRatioPoint turns each mode into an x:y pair. MODE_ORIGINAL uses the image's own size, and
     * free cut uses (0,0).
     */
    public enum CutMode {
        MODE_ORIGINAL, //原图
        MOED_FREE_CUT, //自由
        MOED_1_1,
        MOED_2_3,
        MOED_3_2,
        MOED_3_4, //3:4
        MOED_4_3, //4:3
        MOED_9_16,  //9:16
        MOED_16_9 //16:9
    }

    public SeniorEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attributes may replace the six handle drawables. Without attributes, a separate set
     * of default shape drawables is used.
     */
    public SeniorEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw by default, so this call is needed for the mask, grid and label
        // to be drawn.
        setWillNotDraw(false);

        if (attrs != null) {
            TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.IMGEditClipView);
            int lt = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcLT, R.drawable.meitu_edit__crop_button_left_top);
            int rt = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcRT, R.drawable.meitu_edit__crop_button_right_top);
            int lb = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcLB, R.drawable.meitu_edit__crop_button_left_bottom);
            int rb = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcRB, R.drawable.meitu_edit__crop_button_right_bottom);
            int h = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcH, R.drawable.meitu_edit__crop_button_h);
            int v = typeArray.getResourceId(R.styleable.IMGEditClipView_cornerSrcV, R.drawable.meitu_edit__crop_button_v);
            setCornerResources(lt, rt, lb, rb, h, v);
            typeArray.recycle();
        } else {
            setCornerResources(R.drawable.meitu_edit__crop_button_shape_lt, R.drawable.meitu_edit__crop_button_shape_rt, R.drawable.meitu_edit__crop_button_shape_lb, R.drawable.meitu_edit__crop_button_shape_rb, R.drawable.meitu_edit__crop_button_hshape, R.drawable.meitu_edit__crop_button_vshape);
        }

        // Zero padding lets the fitted image reach the view edges, so handles on the crop border
        // can stick out by half their size.
        cornerPadding = dpToPx(0);
        // Inflating with attachToRoot true adds the eight handle ImageViews as children; the
        // lookups below depend on that layout's ids.
        LayoutInflater.from(context).inflate(R.layout.meitu_edit__img_edit_clip_view, this, true);

        cornerViews[0] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_1);
        cornerViews[1] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_2);
        cornerViews[2] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_3);
        cornerViews[3] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_4);

        cornerViews[4] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_5);
        cornerViews[5] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_6);
        cornerViews[6] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_7);
        cornerViews[7] = (ImageView) findViewById(R.id.img_edit_clip_view_corner_8);

        // Slot 2 gets the right-bottom drawable and slot 3 the left-bottom one, because the slots
        // run clockwise around the crop.
        for (int i = 0; i < cornerViews.length; i++) {
            switch (i) {
                case 0:
                    cornerViews[i].setImageDrawable(cornerLeftTop);
                    break;
                case 1:
                    cornerViews[i].setImageDrawable(cornerRightTop);
                    break;
                case 2:
                    cornerViews[i].setImageDrawable(cornerRightBottom);
                    break;
                case 3:
                    cornerViews[i].setImageDrawable(cornerLeftBottom);
                    break;
                case 4:
                case 6:
                    cornerViews[i].setImageDrawable(horizontalHandle);
                    break;
                case 5:
                case 7:
                    cornerViews[i].setImageDrawable(verticalHandle);
                    break;
            }
            // Touches on handles go to onTouch, which resizes the crop; touches elsewhere go to
            // onTouchEvent.
            cornerViews[i].setOnTouchListener(this);
        }

        initPaints();
    }

    /**
     * Keeps the view size for the fit matrix; later size changes do not refit the image or the
     * crop.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        if (!layoutDone) {
            initCropRect(false, true);
            layoutDone = true;
        }
    }

    //初始化图片大小和裁剪框
    private void initCropRect(boolean isOriginalMode, boolean checkCrop) {
        // With no image size there is nothing to fit; the crop and handles stay as they were.
        if (imageRect == null || imageRect.isEmpty()) {
            return;
        }

        RectF src = new RectF(imageRect);
        Rect result;
        // CENTER scales uniformly to fit inside the view and centres the image. A 4000x3000 image
        // in a 1000x1000 view gets scale 0.25 and appears at (0,125,1000,875).
        imageMatrix.setRectToRect(src, new RectF(cornerPadding, cornerPadding, viewWidth - cornerPadding, viewHeight - cornerPadding), Matrix.ScaleToFit.CENTER);
        imageMatrix.mapRect(imageRectF, src);
        // At this point cropRectF is read in image pixel coordinates; it becomes view coordinates
        // only at the mapRect call below. A kept crop must therefore lie inside the image bounds
        // in pixels.
        if (cropRectF.isEmpty() || !src.contains(cropRectF)) {
            if (isOriginalMode) {
                // computeCropSize runs after imageRectF is mapped, because it divides by the
                // displayed image's width and height.
                computeCropSize(cropRatio.x, cropRatio.y);
                result = getRatioRectForMode(imageRect, CutMode.MODE_ORIGINAL);
            } else if (cropRatio.x == 0 && cropRatio.y == 0) {
                computeCropSize(cropRatio.x, cropRatio.y);
                result = getRatioRectForMode(imageRect, CutMode.MOED_1_1);
            } else {
                computeCropSize(cropRatio.x, cropRatio.y);
                result = getRatioRect(imageRect, cropRatio.x, cropRatio.y);
            }
            // If the ratio rectangle is too small on either side, the full-image rectangle is used
            // instead. For a 100x2000 image at 16:9 the result is 100x56; with displayRatio 1 and
            // a minimum of 80, 56 fails and the crop becomes 100x2000.
            if (minimumCropLength != 0 && (result.width() * displayRatio < minimumCropLength || result.height() * displayRatio < minimumCropLength)) {
                result = getRatioRectForMode(imageRect, CutMode.MODE_ORIGINAL);
            }
            cropRectF.set(result);
        }
        // Converts the crop from image pixels to view coordinates so it lines up with imageRectF.
        imageMatrix.mapRect(cropRectF);

        // Both sides must be at or below the minimum. The error callback runs only when checkCrop
        // is true, which is on the first layout, not on resetCrop.
        if (src.width() * displayRatio <= minimumCropLength && src.height() * displayRatio <= minimumCropLength) {
            cropFitted = true;
            cropRectF.set(imageRectF);
            lockTouch();
            if (checkCrop && errorListener != null) {
                errorListener.onError();
            }
        }
        // Two steps write cropRect here: syncCropRectFromRatio sets it from scaled image pixels,
        // then layoutCropRect sets it again the same way from the clamped crop.
        syncCropRectFromRatio();
        // Also clamps the crop to the displayed image and positions and shows the handles.
        layoutCropRect(cropRectF);
    }

    //限制裁剪框在图片区域内，并布局八个控制点
    private void layoutCropRect(RectF newCropRect) {
        //防超出图片框（可能因为转换存在误差）
        if (newCropRect.left < imageRectF.left) {
            // Each edge is clamped on its own, so an overhanging rectangle shrinks rather than
            // shifts. The rectangle passed in is changed in place, whether it is cropRectF, a
            // scratch rectangle or animEndRectF.
            newCropRect.left = imageRectF.left;
        }
        if (newCropRect.top < imageRectF.top) {
            newCropRect.top = imageRectF.top;
        }

        if (newCropRect.right > imageRectF.right) {
            newCropRect.right = imageRectF.right;
        }

        if (newCropRect.bottom > imageRectF.bottom) {
            newCropRect.bottom = imageRectF.bottom;
        }

        //设置八个控制点位置
        float[] cornerPoints = new float[]{
            newCropRect.left, newCropRect.top,
            newCropRect.right, newCropRect.top,
            newCropRect.right, newCropRect.bottom,
            newCropRect.left, newCropRect.bottom,

            newCropRect.centerX(), newCropRect.top,
            newCropRect.right, newCropRect.centerY(),
            newCropRect.centerX(), newCropRect.bottom,
            newCropRect.left, newCropRect.centerY()};

        // Each handle is centred on its point at its drawable's intrinsic size. A 40x40 drawable
        // at (300,200) gets (280,180,320,220). onLayout is empty, so this is the only place the
        // children get positions.
        Rect cornerRect = new Rect();
        for (int i = 0, jLen = 0; i < cornerViews.length; i++, jLen += 2) {
            cornerRect.left = (int) cornerPoints[jLen];
            cornerRect.top = (int) cornerPoints[jLen + 1];
            cornerRect.right = cornerRect.left;
            cornerRect.bottom = cornerRect.top;
            cornerRect.inset(-(cornerViews[i].getDrawable().getIntrinsicWidth() >> 1), -(cornerViews[i].getDrawable().getIntrinsicHeight() >> 1));
            // All eight handles are re-enabled and shown on every call; a locked ratio then hides
            // the edge handles again just below.
            cornerViews[i].setVisibility(VISIBLE);
            cornerViews[i].setEnabled(true);
            cornerViews[i].layout(cornerRect.left, cornerRect.top, cornerRect.right, cornerRect.bottom);
            cornerRect.setEmpty();
        }

        // With a fixed ratio only the four corner handles stay visible and enabled.
        if (cropRatio.x != 0 || cropRatio.y != 0) {
            for (int i = 4; i < cornerViews.length; i++) {
                cornerViews[i].setEnabled(false);
                cornerViews[i].setVisibility(GONE);
            }
        }

        // From here on cropRectF is the clamped rectangle. cropRect holds its bounds in scaled
        // image pixels.
        cropRectF.set(newCropRect);
        // The guard is needed because syncCropRectFromRatio reads imageRect's width and height.
        if (imageRect != null) {
            syncCropRectFromRatio();
        }
    }

    /**
     * Turns the crop's fraction of the displayed image into scaled image pixels, rounding half up.
     * A crop from 0.25 to 0.75 of a 4000-pixel width with displayRatio 0.5 gives left 500, right
     * 1500, so the label width is 1000.
     */
    private void syncCropRectFromRatio() {
        RectF ratioRectF = getCropSelectedRectFRatio();
        cropRect.setEmpty();
        cropRect.left = (int) (ratioRectF.left * imageRect.width() * displayRatio + 0.5f);
        cropRect.top = (int) (ratioRectF.top * imageRect.height() * displayRatio + 0.5f);
        cropRect.right = (int) (ratioRectF.right * imageRect.width() * displayRatio + 0.5f);
        cropRect.bottom = (int) (ratioRectF.bottom * imageRect.height() * displayRatio + 0.5f);
    }

    //根据裁剪比例计算最小裁剪宽高
    private void computeCropSize(float x, float y) {
        // A zero component means free cropping; it is treated as 1:1 for the minimum size.
        if (x == 0 || y == 0) {
            x = y = 1;
        }

        // The starting minimum is twice the top-left handle drawable's size, in view pixels.
        float minWidth = cornerLeftTop.getIntrinsicWidth() * 2;
        float minHeight = cornerLeftTop.getIntrinsicHeight() * 2;

        if (minimumCropLength != 0) {
            // w1 and h1 express that view-space minimum in scaled image pixels. For a 4000-wide
            // image shown 1000 wide, 80 view pixels become 320. For a 200-wide image shown 1000
            // wide they become 16, which is below 80, so minWidth becomes 80/200*1000 = 400 view
            // pixels.
            int w1 = (int) (imageRect.width() * displayRatio * (minWidth / imageRectF.width()) + 0.5f);
            int h1 = (int) (imageRect.height() * displayRatio * (minHeight / imageRectF.height()) + 0.5f);
            //确保裁剪最小是 minimumCropLength × minimumCropLength
            if (w1 < minimumCropLength) {
                minWidth = 1f * minimumCropLength / (imageRect.width() * displayRatio) * imageRectF.width();
            }
            if (h1 < minimumCropLength) {
                minHeight = 1f * minimumCropLength / (imageRect.height() * displayRatio) * imageRectF.height();
            }
        }

        float maxWidth = imageRectF.width();
        float maxHeight = imageRectF.height();
        //先设置最小宽高
        minWidth = Math.min(minWidth, maxWidth);
        minHeight = Math.min(minHeight, maxHeight);

        // For a square ratio the smaller of the two minimums is used on both sides.
        if (x == y) { //1:1
            minCropWidth = Math.min(minWidth, minHeight);
            minCropHeight = minCropWidth;
        } else {
            // For a wide ratio the height takes the minimum and the width follows the ratio: 16:9
            // with a minHeight of 80 gives a minCropWidth of about 142.2. Each side is then capped
            // separately to the displayed image.
            if (x > y) { //height 是小边
                minCropHeight = minHeight;
                minCropWidth = (x / y) * minCropHeight;
            } else { //width 是小边
                minCropWidth = minWidth;
                minCropHeight = (y / x) * minCropWidth;
            }

            minCropWidth = Math.min(minCropWidth, maxWidth);
            minCropHeight = Math.min(minCropHeight, maxHeight);
        }
    }

    private void computeAnimSpeed() {
        // Without both end rectangles the previous speeds and duration are left as they were.
        if (animStartRectF == null || animStartRectF.isEmpty() || animEndRectF == null || animEndRectF.isEmpty()) {
            return;
        }
        //动画的时间为 200 ~ 600 ms 之间
        float imageDiffW = Math.abs(animEndRectF.width() - animStartRectF.width());
        float imageDiffH = Math.abs(animEndRectF.height() - animStartRectF.height());
        // The thresholds come from the screen width, not this view's size, using integer division.
        // On a 1080-wide screen they are 540, 360 and 270, so a width change of 400 takes 400 ms.
        int viewWidth = DensityUtils.getScreenWidth();
        float scaleThreshold = viewWidth / 2;
        // Only this first test also looks at the height change; the shorter tiers use the width
        // change alone.
        if ((imageDiffW > scaleThreshold) || (imageDiffH > scaleThreshold)) {
            animDuration = 600;
        } else {
            float threshold = viewWidth / 3;
            if (imageDiffW > threshold) {
                animDuration = 400;
            } else {
                threshold = viewWidth / 4;
                if (imageDiffW > threshold) {
                    animDuration = 300;
                } else {
                    animDuration = 200;
                }
            }
        }

        // Linear speeds per millisecond: a left edge moving from 100 to 40 over 200 ms moves at
        // -0.3 px/ms.
        animSpeed[0] = (animEndRectF.left - animStartRectF.left) / animDuration;
        animSpeed[1] = (animEndRectF.right - animStartRectF.right) / animDuration;
        animSpeed[2] = (animEndRectF.top - animStartRectF.top) / animDuration;
        animSpeed[3] = (animEndRectF.bottom - animStartRectF.bottom) / animDuration;
    }

    //拖动 cropView
    private void dragCrop(MotionEvent event) {
        // Deltas keep their fractional part. Because dragStartPoint is reset after every move,
        // each delta counts only from the previous event.
        float deltaX = event.getX() - dragStartPoint.x;
        float deltaY = event.getY() - dragStartPoint.y;

        //考虑到向上或向左拖动的情况
        if (deltaX != 0 || deltaY != 0) {
            setIsAdjust(true);
        }

        // The crop moves first, and any overshoot is then pushed back while its size is kept. With
        // the image starting at x = 0, a crop from 10 to 210 dragged by -30 lands from 0 to 200.
        cropRectF.offset(deltaX, deltaY);

        float left = cropRectF.left;
        float top = cropRectF.top;
        float right = cropRectF.right;
        float bottom = cropRectF.bottom;

        if (left < imageRectF.left) {
            left = imageRectF.left;
            right = left + cropRectF.width();
        } else if (right > imageRectF.right) {
            right = imageRectF.right;
            left = right - cropRectF.width();
        }

        if (top < imageRectF.top) {
            top = imageRectF.top;
            bottom = top + cropRectF.height();
        } else if (bottom > imageRectF.bottom) {
            bottom = imageRectF.bottom;
            top = bottom - cropRectF.height();
        }

        cropRectF.set(left, top, right, bottom);
        layoutCropRect(cropRectF);
        //不管有没有超出，都重置新的落点
        dragStartPoint.set(event.getX(), event.getY());
    }

    //缩放裁剪框
    private void scaleCrop(MotionEvent event) {
        // Scaling is always measured from scaleStartRectF and the spacing at pointer-down, not
        // from the previous event, so it does not build up step by step.
        float scale;
        RectF newCropRectF = new RectF();
        firstPointer.set(event.getX(0), event.getY(0));
        secondPointer.set(event.getX(1), event.getY(1));
        float newSpacing = distanceBetween(firstPointer, secondPointer);
        // Each 100 pixels of extra finger spacing adds 0.2 to the scale. Spacing from 300 to 400
        // gives 1.2; a smaller spacing gives a value below 1.
        scale = 1 + (newSpacing - startSpacing) * 0.002f;

        if (scale > 1) { //放大最多是原图
            // The largest growth that keeps the centre fixed inside the image is twice the
            // distance from the centre to the nearest image edge. A centre at x = 300 in an image
            // from 0 to 1000 allows a width of 600, so a 200-wide crop can grow at most 3x.
            float width = scaleStartRectF.centerX();
            float centerY = scaleStartRectF.centerY();
            float minWith = Math.min(width - imageRectF.left, imageRectF.right - width) * 2;
            float minHeight = Math.min(centerY - imageRectF.top, imageRectF.bottom - centerY) * 2;
            float max = Math.min(minWith / scaleStartRectF.width(), minHeight / scaleStartRectF.height());
            if (scale > max) {
                scale = max;
            }
        } else {
            //防缩太小
            float newWidth = scaleStartRectF.width() * scale;
            float newHeight = scaleStartRectF.height() * scale;

            if (newWidth < minCropWidth || newHeight < minCropHeight) {
                // A crop that is narrower, relative to its height, than the minimum size reaches
                // minCropWidth first, so width sets the scale; otherwise height does.
                if (scaleStartRectF.width() / scaleStartRectF.height() < minCropWidth / minCropHeight) {
                    scale = minCropWidth / scaleStartRectF.width();
                } else {
                    scale = minCropHeight / scaleStartRectF.height();
                }
            }
        }

        // Half-sizes are floored so the new rectangle has whole-pixel halves around the original
        // centre.
        float leftRight = (float) Math.floor((scaleStartRectF.width() * scale) / 2);
        float topBottom = (float) Math.floor((scaleStartRectF.height() * scale) / 2);
        newCropRectF.set(scaleStartRectF.centerX(), scaleStartRectF.centerY(), scaleStartRectF.centerX(), scaleStartRectF.centerY());
        newCropRectF.inset(-leftRight, -topBottom);
        //保证不小于最小裁剪尺寸
        float minLeftRight = minCropWidth - newCropRectF.width();
        float minTopBottom = minCropHeight - newCropRectF.height();
        if (minLeftRight > 0) {
            newCropRectF.left -= minLeftRight / 2;
            newCropRectF.right += minLeftRight / 2;
        }
        if (minTopBottom > 0) {
            newCropRectF.top -= minTopBottom / 2;
            newCropRectF.bottom += minTopBottom / 2;
        }

        // RectF.equals compares all four edges, so any real size change counts as an adjustment.
        if (!scaleStartRectF.equals(newCropRectF)) {
            setIsAdjust(true);
        }

        layoutCropRect(newCropRectF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A locked view consumes the whole gesture without moving the crop.
        if (touchMode == TouchMode.MODE_LOCK) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartPoint.set(event.getX(), event.getY());
                // A drag starts only when the first finger lands inside the crop.
                if (cropRectF.contains(dragStartPoint.x, dragStartPoint.y)) {
                    touchMode = TouchMode.MODE_DRAG;
                } else {
                    dragStartPoint.set(0, 0);
                    touchMode = TouchMode.MODE_NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Scaling needs exactly two fingers, both inside the crop. A third finger cancels
                // any gesture until every finger is lifted.
                if (event.getPointerCount() == 2) {
                    firstPointer.set(event.getX(0), event.getY(0));
                    secondPointer.set(event.getX(1), event.getY(1));
                    if (cropRectF.contains(firstPointer.x, firstPointer.y) && cropRectF.contains(secondPointer.x, secondPointer.y)) {
                        scaleStartRectF.set(cropRectF);
                        startSpacing = distanceBetween(firstPointer, secondPointer);
                        touchMode = TouchMode.MODE_SCALE;
                    } else {
                        touchMode = TouchMode.MODE_NONE;
                    }
                } else {
                    startSpacing = 0;
                    touchMode = TouchMode.MODE_NONE;
                    dragStartPoint.set(0, 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture, so after a two-finger scale the remaining
            // finger does not start dragging.
            case MotionEvent.ACTION_UP:
                dragStartPoint.set(0, 0);
                startSpacing = 0;
                touchMode = TouchMode.MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MODE_DRAG) {
                    dragCrop(event); //拖动crop
                } else if (touchMode == TouchMode.MODE_SCALE) {
                    scaleCrop(event);
                    syncCropRectFromRatio();
                }
                // Redraws on every move, even when no gesture is active.
                invalidate();
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();

        // Edge positions come from wall-clock time since startAnimation, so the frame rate does
        // not change the animation's length.
        if (isAnimating) {
            long dt = System.currentTimeMillis() - animStartTime;
            //动画是否结束
            if (dt > animDuration) {
                animatedRectF.set(animEndRectF);
                layoutCropRect(animEndRectF);
                endAnimation();
            } else {
                animatedRectF.left = animStartRectF.left + animSpeed[0] * dt;
                animatedRectF.right = animStartRectF.right + animSpeed[1] * dt;
                animatedRectF.top = animStartRectF.top + animSpeed[2] * dt;
                animatedRectF.bottom = animStartRectF.bottom + animSpeed[3] * dt;
                // layoutCropRect ends by copying its argument into cropRectF, so the border, grid
                // and handles follow the animated rectangle each frame.
                layoutCropRect(animatedRectF);
            }
        } else {
            animatedRectF.set(cropRectF);
        }

        maskPath.reset();
        // The outer and inner rectangles wind in opposite directions, so under the default
        // non-zero fill the crop area stays clear and only the part of the image outside it is
        // darkened.
        maskPath.addRect(imageRectF, Path.Direction.CCW);
        maskPath.addRect(animatedRectF, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);

        canvas.drawRect(cropRectF, borderPaint);
        float cropW = cropRectF.width();
        float cropH = cropRectF.height();
        RectF iRect = cropRectF;
        float left = iRect.left;
        float top = iRect.top;
        float right = iRect.right;
        float bottom = iRect.bottom;

        // Two horizontal and two vertical lines split the crop into thirds.
        canvas.drawLine(left, top + (cropH / 3), right, top + (cropH / 3), borderPaint);
        canvas.drawLine(left, top + (2 * (cropH / 3)), right, top + (2 * (cropH / 3)), borderPaint);

        canvas.drawLine(left + (cropW / 3), top, left + (cropW / 3), bottom, borderPaint);
        canvas.drawLine(left + (2 * (cropW / 3)), top, left + (2 * (cropW / 3)), bottom, borderPaint);
        // The label is hidden during animation. The else branch requests another frame, which
        // keeps onDraw running until endAnimation clears isAnimating.
        if (!isAnimating) {
            sizeText = cropRect.width() + "x" + cropRect.height();
            textbounds.setEmpty();
            textPaint.getTextBounds(sizeText, 0, sizeText.length(), textbounds);
            // The label is centred in the crop, with textY used as the baseline. A crop with top
            // 100 and height 300 and a text height of 40 gets a baseline at 270.
            float textX = cropRectF.left + (cropRectF.width() - textbounds.width()) / 2;
            float textY = cropRectF.top + (cropRectF.height() + textbounds.height()) / 2;
            canvas.drawText(sizeText, textX, textY, textPaint);
        } else {
            invalidate();
        }

        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * Left empty because the handles are positioned by layoutCropRect rather than by layout
     * passes.
     */
    @Override
    protected void onLayout(boolean changed, int arg1, int arg2, int arg3, int arg4) {
    }

    /**
     * Maps the view-space crop back into image pixels without clamping. With scale 0.25 and a y
     * offset of 125, the view rectangle (0,125,500,625) becomes (0,0,2000,2000).
     */
    public RectF getCropSelectedRectF() {
        RectF dstRect = new RectF();
        inverseMatrix.reset();
        imageMatrix.invert(inverseMatrix);
        inverseMatrix.mapRect(dstRect, cropRectF);
        return dstRect;
    }

    /**
     * Gives each edge as a fraction of the displayed image. An image at x 0 to 1000 and y 125 to
     * 875, with a crop at x 250 to 750 and y 125 to 500, gives (0.25,0,0.75,0.5).
     */
    public RectF getCropSelectedRectFRatio() {
        cropRatioRectF.setEmpty();
        cropRatioRectF.left = (cropRectF.left - imageRectF.left) / imageRectF.width();
        cropRatioRectF.top = (cropRectF.top - imageRectF.top) / imageRectF.height();
        cropRatioRectF.right = (cropRectF.right - imageRectF.left) / imageRectF.width();
        cropRatioRectF.bottom = (cropRectF.bottom - imageRectF.top) / imageRectF.height();
        return cropRatioRectF;
    }

    /**
     * The matrix from setRectToRect has only scale and translation, so mapRectF reduces to scale
     * times coordinate plus translation. Only the left and top edges are clamped at zero here.
     */
    public RectF getRealRect() {
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        RectF realRect = new RectF();
        realRect = mapRectF(inverse, cropRectF);
        if (realRect.left < 0) {
            realRect.left = 0;
        }
        if (realRect.top < 0) {
            realRect.top = 0;
        }
        return realRect;
    }

    /**
     * Maps each edge on its own from the matrix's nine values.
     */
    private RectF mapRectF(Matrix matrix, RectF src) {
        float[] values = new float[9];
        matrix.getValues(values);
        float left = values[Matrix.MSCALE_X] * src.left + values[Matrix.MSKEW_X] * src.left + values[Matrix.MTRANS_X] * 1;
        float top = values[Matrix.MSKEW_Y] * src.top + values[Matrix.MSCALE_Y] * src.top + values[Matrix.MTRANS_Y] * 1;
        float right = values[Matrix.MSCALE_X] * src.right + values[Matrix.MSKEW_X] * src.right + values[Matrix.MTRANS_X] * 1;
        float bottom = values[Matrix.MSKEW_Y] * src.bottom + values[Matrix.MSCALE_Y] * src.bottom + values[Matrix.MTRANS_Y] * 1;
        return new RectF(left, top, right, bottom);
    }

    //移动八个控制点
    private void moveCorner(View corner, float deltaX, float deltaY) {
        // Math.ceil rounds toward positive infinity: 0.4 becomes 1 and -0.4 becomes -0. Small
        // moves in opposite directions therefore produce different step sizes.
        float delateX = (float) Math.ceil(deltaX);
        float delateY = (float) Math.ceil(deltaY);

        boolean canFitFree = isFreeCut();

        // The edits go to a copy, while the bounds tests below compare against the unchanged
        // cropRectF.
        RectF newCropRectF = new RectF(cropRectF);

        if (corner == cornerViews[0]) { //左上点落点
            // For the top-left corner with a fixed ratio, growing means both deltas are negative
            // and shrinking means both are positive, so mixed signs are dropped. The top-right and
            // bottom-left corners drop equal signs instead.
            if (delateX * delateY < 0 && !canFitFree) { //防上下左右乱滑动时无效
                delateX = 0;
                delateY = 0;
            }
            // A delta that would push an edge past the image is cut so that edge lands exactly on
            // the image edge.
            if (newCropRectF.left + delateX < imageRectF.left) {
                delateX = imageRectF.left - cropRectF.left;
            }
            if (newCropRectF.top + delateY < imageRectF.top) {
                delateY = imageRectF.top - cropRectF.top;
            }
        } else if (corner == cornerViews[1]) { //右上点落点
            if (delateX * delateY > 0 && !canFitFree) { //防上下左右乱滑动时无效
                delateX = 0;
                delateY = 0;
            }
            if (newCropRectF.right + delateX > imageRectF.right) {
                delateX = imageRectF.right - cropRectF.right;
            }
            if (newCropRectF.top + delateY < imageRectF.top) {
                delateY = imageRectF.top - cropRectF.top;
            }
        } else if (corner == cornerViews[2]) { //右下点落点
            if (delateX * delateY < 0 && !canFitFree) { //防上下左右乱滑动时无效
                delateX = 0;
                delateY = 0;
            }
            if (newCropRectF.right + delateX > imageRectF.right) {
                delateX = imageRectF.right - cropRectF.right;
            }
            if (newCropRectF.bottom + delateY > imageRectF.bottom) {
                delateY = imageRectF.bottom - cropRectF.bottom;
            }
        } else if (corner == cornerViews[3]) { //左下点落点
            if (delateX * delateY > 0 && !canFitFree) { //防上下左右乱滑动时无效
                delateX = 0;
                delateY = 0;
            }
            if (newCropRectF.left + delateX < imageRectF.left) {
                delateX = imageRectF.left - cropRectF.left;
            }
            if (newCropRectF.bottom + delateY > imageRectF.bottom) {
                delateY = imageRectF.bottom - cropRectF.bottom;
            }
        } else if (corner == cornerViews[4]) {
            // Each edge handle checks only the one axis it moves.
            if (newCropRectF.top + delateY < imageRectF.top) {
                delateY = imageRectF.top - cropRectF.top;
            }
        } else if (corner == cornerViews[5]) {
            if (newCropRectF.right + delateX > imageRectF.right) {
                delateX = imageRectF.right - cropRectF.right;
            }
        } else if (corner == cornerViews[6]) {
            if (newCropRectF.bottom + delateY > imageRectF.bottom) {
                delateY = imageRectF.bottom - cropRectF.bottom;
            }
        } else if (corner == cornerViews[7]) {
            if (newCropRectF.left + delateX < imageRectF.left) {
                delateX = imageRectF.left - cropRectF.left;
            }
        }

        //等比缩放计算
        if (canFitFree) {
            // In free mode an edge handle keeps just its own axis, so the top and bottom handles
            // change only the height and the side handles only the width.
            if (corner == cornerViews[4] || corner == cornerViews[6]) {
                delateX = 0;
            }

            if (corner == cornerViews[5] || corner == cornerViews[7]) {
                delateY = 0;
            }
        } else {
            float minX = cropRatio.x;
            float minY = cropRatio.y;
            // With a locked ratio the larger relative delta is reduced to match cropRatio. At 4:3,
            // a delta of (30,-6) gives 30/6 = 5, which is more than 1.333, so it becomes (8,-6).
            float oldData = Math.abs(delateX / delateY);
            float newData = minX / minY;
            //判断 delateX ,delateY 正负负性
            if (oldData > newData) {
                delateX = (delateX > 0 ? 1 : -1) * (newData * Math.abs(delateY));
            } else {
                delateY = (delateY > 0 ? 1 : -1) * ((minY / minX) * Math.abs(delateX));
            }
        }

        if (corner == cornerViews[0]) { //左上点落点
            newCropRectF.left += delateX;
            newCropRectF.top += delateY;
            // Free mode enforces each minimum on its own by pinning the opposite edge.
            if (canFitFree) {
                if (newCropRectF.width() < minCropWidth) {
                    newCropRectF.left = newCropRectF.right - minCropWidth;
                }

                if (newCropRectF.height() < minCropHeight) {
                    newCropRectF.top = newCropRectF.bottom - minCropHeight;
                }
            } else {
                // With a locked ratio, falling below either minimum resets both sides to
                // minCropWidth by minCropHeight, anchored at the opposite corner, so the ratio is
                // kept.
                if (newCropRectF.width() < minCropWidth || newCropRectF.height() < minCropHeight) {
                    newCropRectF.left = newCropRectF.right - (minCropWidth);
                    newCropRectF.top = newCropRectF.bottom - (minCropHeight);
                }
            }
        } else if (corner == cornerViews[1]) { //右上点落点
            newCropRectF.right += delateX;
            newCropRectF.top += delateY;
            if (canFitFree) {
                if (newCropRectF.width() < minCropWidth) {
                    newCropRectF.right = newCropRectF.left + minCropWidth;
                }

                if (newCropRectF.height() < minCropHeight) {
                    newCropRectF.top = newCropRectF.bottom - minCropHeight;
                }
            } else {
                if (newCropRectF.width() < minCropWidth || newCropRectF.height() < minCropHeight) {
                    newCropRectF.right = newCropRectF.left + (minCropWidth);
                    newCropRectF.top = newCropRectF.bottom - (minCropHeight);
                }
            }
        } else if (corner == cornerViews[2]) { //右下点落点
            newCropRectF.right += delateX;
            newCropRectF.bottom += delateY;
            if (canFitFree) {
                if (newCropRectF.width() < minCropWidth) {
                    newCropRectF.right = newCropRectF.left + minCropWidth;
                }

                if (newCropRectF.height() < minCropHeight) {
                    newCropRectF.bottom = newCropRectF.top + minCropHeight;
                }
            } else {
                if (newCropRectF.width() < minCropWidth || newCropRectF.height() < minCropHeight) {
                    newCropRectF.right = newCropRectF.left + (minCropWidth);
                    newCropRectF.bottom = newCropRectF.top + (minCropHeight);
                }
            }
        } else if (corner == cornerViews[3]) { //左下点落点
            newCropRectF.left += delateX;
            newCropRectF.bottom += delateY;

            if (canFitFree) {
                if (newCropRectF.width() < minCropWidth) {
                    newCropRectF.left = newCropRectF.right - minCropWidth;
                }
                if (newCropRectF.height() < minCropHeight) {
                    newCropRectF.bottom = newCropRectF.top + minCropHeight;
                }
            } else {
                if (newCropRectF.width() < minCropWidth || newCropRectF.height() < minCropHeight) {
                    newCropRectF.left = newCropRectF.right - (minCropWidth);
                    newCropRectF.bottom = newCropRectF.top + (minCropHeight);
                }
            }
        } else if (corner == cornerViews[4]) {
            newCropRectF.top += delateY;
            if (newCropRectF.height() < minCropHeight) {
                newCropRectF.top = newCropRectF.bottom - minCropHeight;
            }
        } else if (corner == cornerViews[5]) {
            newCropRectF.right += delateX;
            if (newCropRectF.width() < minCropWidth) {
                newCropRectF.right = newCropRectF.left + minCropWidth;
            }
        } else if (corner == cornerViews[6]) {
            newCropRectF.bottom += delateY;
            if (newCropRectF.height() < minCropHeight) {
                newCropRectF.bottom = newCropRectF.top + minCropHeight;
            }
        } else if (corner == cornerViews[7]) {
            newCropRectF.left += delateX;
            if (newCropRectF.width() < minCropWidth) {
                newCropRectF.left = newCropRectF.right - minCropWidth;
            }
        }

        // The final clamp in layoutCropRect can still trim an edge that the minimum-size step
        // pushed past the image.
        layoutCropRect(newCropRectF);
    }

    /**
     * Returns null for a view that is not one of the eight handles.
     */
    private PointF getCornerPoint(View cropView) {
        int cornerIdx = getCornerIndex(cropView);
        if (cornerIdx != -1) {
            if (cornerTouchPoints[cornerIdx] == null) {
                cornerTouchPoints[cornerIdx] = new PointF();
            }
            return cornerTouchPoints[cornerIdx];
        }
        return null;
    }

    /**
     * Matches by reference against cornerViews and returns -1 for any other view.
     */
    private int getCornerIndex(View v) {
        return (v == cornerViews[0]) ? 0 : (v == cornerViews[1]) ? 1 : (v == cornerViews[2]) ? 2 :
            (v == cornerViews[3]) ? 3 : (v == cornerViews[4]) ? 4 : (v == cornerViews[5]) ? 5 :
                (v == cornerViews[6]) ? 6 : (v == cornerViews[7]) ? 7 : -1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchMode == TouchMode.MODE_LOCK) {
            return true;
        }

        // getAction is not masked, so the down and up codes of extra fingers on a handle match
        // none of the cases.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //变大
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).setListener(null);
                PointF point = getCornerPoint(view);
                if (point != null) {
                    // Event coordinates here are relative to the handle. Because the handle is
                    // repositioned with the crop after each move, each delta is the finger's
                    // distance from where it first touched the handle, not its total travel.
                    point.set(event.getX(0), event.getY(0));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int cornerIndex = getCornerIndex(view);
                if (cornerIndex != -1) {
                    float deltaX = event.getX(0) - cornerTouchPoints[cornerIndex].x;
                    float deltaY = event.getY(0) - cornerTouchPoints[cornerIndex].y;
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Nothing moves until deltaX² + deltaY² is larger than the squared touch slop;
                    // after that, every move resizes the crop.
                    if (cornerDragged[cornerIndex]) {
                        moveCorner(view, deltaX, deltaY);
                        syncCropRectFromRatio();
                        setIsAdjust(true);
                    } else if (deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
                        cornerDragged[cornerIndex] = true;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the start point and drag flag makes the next press start below the
                // touch slop again.
                view.animate().scaleX(1f).scaleY(1f).setDuration(150).setListener(null);
                int index = getCornerIndex(view);
                if (index != -1) {
                    cornerTouchPoints[index].set(0, 0);
                    cornerDragged[index] = false;
                }
                break;
        }
        return true;
    }

    public Point getCropRatio() {
        // Returns a new Point, so callers cannot change cropRatio through it.
        Point point = new Point(0, 0);
        if (cropRatio != null) {
            point.set(cropRatio.x, cropRatio.y);
        }
        return point;
    }

    /**
     * Stores the rectangle without clamping, laying out or redrawing. A following initCropRect
     * reads it in image pixel coordinates.
     */
    public void setCropSelectedRectF(RectF rect) {
        if (rect != null) {
            cropRectF.set(rect);
        }
    }

    /**
     * Takes a view-coordinate rectangle, clamps it to the displayed image and repositions the
     * handles at once; a null rectangle is not checked here.
     */
    public void setSelectedRect(RectF rect) {
        cropRectF.set(rect);
        layoutCropRect(cropRectF);
        Logger.debug("mCropSelectedRectF", "left:" + cropRectF.left + ",top:" + cropRectF.top + ",right:" + cropRectF.right + ",bottom:" + cropRectF.bottom);
    }

    /**
     * Stores the displayed-image, preview and crop rectangles in the ImageCache singleton for
     * restoreCropState.
     */
    public void saveCropState() {

        ImageCache.RectHolder recycleSnapshot = new ImageCache.RectHolder();
        recycleSnapshot.setOriginRect(imageRectF);
        recycleSnapshot.setPreviewRect(animatedRectF);
        recycleSnapshot.setCropRect(cropRectF);
        ImageCache.getInstance().setRects(recycleSnapshot);

    }

    public void restoreCropState() {
        ImageCache.RectHolder recycleSnapshot = ImageCache.getInstance().getRects();
        if (recycleSnapshot != null) {
            // Empty saved rectangles are skipped, so the current values stay in their place.
            if (imageRectF != null && !recycleSnapshot.getOriginRect().isEmpty()) {
                imageRectF.set(recycleSnapshot.getOriginRect());
            }
            if (animatedRectF != null && !recycleSnapshot.getPreviewRect().isEmpty()) {
                animatedRectF.set(recycleSnapshot.getPreviewRect());
            }

            if (cropRectF != null && !recycleSnapshot.getCropRect().isEmpty()) {
                cropRectF.set(recycleSnapshot.getCropRect());
            }
            layoutCropRect(cropRectF);
        } else { //异常情况使用默认比例
            // Passing true keeps the current ratio for the handles and the minimum size, while
            // initCropRect starts from the full-image rectangle.
            resetCrop(true, getCropRatio());
        }
    }

    /**
     * Rounds half up: 15 dp at density 3 gives 45 pixels.
     */
    protected int dpToPx(float dp) {
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    //设置八个控制点的 drawable
    private void setCornerDrawables(Drawable lt, Drawable rt, Drawable lb, Drawable rb, Drawable h, Drawable v) {
        cornerLeftTop = lt;
        cornerRightTop = rt;
        cornerLeftBottom = lb;
        cornerRightBottom = rb;
        horizontalHandle = h;
        verticalHandle = v;
        // Bounds match the intrinsic sizes that layoutCropRect and computeCropSize read when
        // sizing handles and minimums.
        cornerLeftTop.setBounds(0, 0, cornerLeftTop.getIntrinsicWidth(), cornerLeftTop.getIntrinsicHeight());
        cornerRightTop.setBounds(0, 0, cornerRightTop.getIntrinsicWidth(), cornerRightTop.getIntrinsicHeight());
        cornerLeftBottom.setBounds(0, 0, cornerLeftBottom.getIntrinsicWidth(), cornerLeftBottom.getIntrinsicHeight());
        cornerRightBottom.setBounds(0, 0, cornerRightBottom.getIntrinsicWidth(), cornerRightBottom.getIntrinsicHeight());
        horizontalHandle.setBounds(0, 0, horizontalHandle.getIntrinsicWidth(), horizontalHandle.getIntrinsicHeight());
        verticalHandle.setBounds(0, 0, verticalHandle.getIntrinsicWidth(), verticalHandle.getIntrinsicHeight());
    }

    //设置八个控制点的图片资源
    private void setCornerResources(int ltResId, int rtResId, int lbResId, int rbResId, int hResId, int vResId) {
        Drawable lt = getResources().getDrawable(ltResId);
        Drawable rt = getResources().getDrawable(rtResId);
        Drawable lb = getResources().getDrawable(lbResId);
        Drawable rb = getResources().getDrawable(rbResId);
        Drawable h = getResources().getDrawable(hResId);
        Drawable v = getResources().getDrawable(vResId);
        setCornerDrawables(lt, rt, lb, rb, h, v);
    }

    /**
     * The mask is black at alpha 125 of 255, and the border is white at alpha 77 with a 1 dp
     * stroke, which the grid lines share. The label is white 15 dp text with a grey shadow.
     */
    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setAlpha(125); //0 ~ 255

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAlpha(77);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dpToPx(1)); //1dp

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(dpToPx(15));
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(2, 1, 1, Color.GRAY);
    }

    private void setIsAdjust(boolean isAdjust) {
        // The callback fires only on a change from not adjusting to adjusting.
        if (isAdjust && !isAdjusting && cutTouchListener != null) {
            cutTouchListener.onAdjustStart();
        }

        isAdjusting = isAdjust;
    }

    private boolean isFreeCut() {
        // A zero in either component is enough to mean free cropping.
        return cropRatio.x == 0 || cropRatio.y == 0;
    }

    private float distanceBetween(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 获得依据某比例的矩形区域
     */
    private Rect getRatioRect(Rect srcRect, int cropW, int cropH) {
        float ratio = cropW * 1f / cropH;
        int width = srcRect.width();
        int height = srcRect.height();
        if (1f * width / height < ratio) {
            height = (int) (width / ratio + 0.5f);
        } else {
            width = (int) (height * ratio + 0.5f);
        }

        // Caps against the rounding above pushing a side past the source size.
        width = width > srcRect.width() ? srcRect.width() : width;
        height = height > srcRect.height() ? srcRect.height() : height;

        RectF centerRect = new RectF();
        centerRect.left = srcRect.centerX();
        centerRect.top = srcRect.centerY();
        centerRect.right = centerRect.left;
        centerRect.bottom = centerRect.top;

        centerRect.inset(-(width / 2f), -(height / 2f));

        Rect resultRect = new Rect();
        centerRect.round(resultRect);
        return resultRect;
    }

    /**
     * 获取裁剪比例
     *
     * @return 对应裁剪模式的裁剪比例
     */
    private Point getRatioPoint(CutMode cutMode) {
        // MODE_ORIGINAL reads imageRect, so it must not be null when that mode is asked for.
        Point point = new Point(0, 0);
        switch (cutMode) {
            case MODE_ORIGINAL:
                point.set(imageRect.width(), imageRect.height());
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

    /**
     * 获得依据某模式的矩形区域
     *
     * @param srcRect  原始矩形区域
     * @return 对应裁剪比例的矩形区域
     */
    private Rect getRatioRectForMode(Rect srcRect, CutMode cutMode) {
        Point point = getRatioPoint(cutMode);
        return getRatioRect(srcRect, point.x, point.y);
    }

    // 图片结束动画
    private void endAnimation() {
        // Clearing isAnimating stops the redraw loop in onDraw and shows the size label again.
        isAnimating = false;
        animStartTime = -1;
        animEndRectF.setEmpty();
        animEndRectF.setEmpty();
        if (cutTouchListener != null) {
            cutTouchListener.onCropReset();
        }
    }

    /**
     * 开始图片动画
     *
     * @param start 用于记录裁剪框开始的区域
     * @param end   用于记录裁剪框结束的区域
     */
    private void startAnimation(RectF start, RectF end) {
        // The start and end rectangles must be set before computeAnimSpeed, which reads them.
        // Callers still need invalidate to draw the first frame.
        animStartRectF.set(start);
        animEndRectF.set(end);
        isAnimating = true;
        animStartTime = System.currentTimeMillis();
        computeAnimSpeed();
    }

    /**
     * onError fires when the image is too small at first layout, or when applyVisibleSize rejects
     * a ratio that would be too small.
     */
    public interface CropErrorListener {
        void onError();
    }

    public interface CropTouchListener {
        void onAdjustStart(); //从未调整变成调整时回调,每次resetCrop 后第一次出现调整时触发一次

        void onCropReset(); //裁剪框动画结束时回调
    }

    /**
     * 设置最小裁图框的长度
     *
     * @param cutLength 裁图框最小长度
     */
    public void setMinimumCropLength(int cutLength) {
        // Can only raise the minimum. The new value applies to later computeCropSize, initCropRect
        // and applyVisibleSize calls, not to the current frame.
        if (this.minimumCropLength < cutLength) {
            this.minimumCropLength = cutLength;
        }
    }

    public void setOnEditCropViewErrorListener(CropErrorListener listener) {
        errorListener = listener;
    }

    /**
     * 设置动作触摸监听
     */
    public void setOnViewEditCutTouchListener(CropTouchListener cutTouchListener) {
        try {
            this.cutTouchListener = cutTouchListener;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * 重置裁剪框，保留图片大小
     *
     * @param isOriginalMode 实际显示的裁切比例模式
     * @param originalRatio  isOriginalMode 为 true 时使用的裁剪比例
     */
    public void resetCrop(boolean isOriginalMode, Point originalRatio) {
        if (imageMatrix != null) {
            imageMatrix.reset();
        }

        if (inverseMatrix != null) {
            inverseMatrix.reset();
        }

        if (imageRectF != null) {
            imageRectF.setEmpty();
        }

        if (cropRectF != null) {
            cropRectF.setEmpty();
        }

        if (scaleStartRectF != null) {
            scaleStartRectF.setEmpty();
        }

        if (cropRatioRectF != null) {
            cropRatioRectF.setEmpty();
        }

        if (cropRect != null) {
            cropRect.setEmpty();
        }

        sizeText = "";

        if (textbounds != null) {
            textbounds.setEmpty();
        }

        if (cropRatio != null) {
            if (isOriginalMode) {
                cropRatio.set(originalRatio.x, originalRatio.y);
            } else {
                cropRatio.set(0, 0);
            }
        }

        resetTouchMode();
        initCropRect(isOriginalMode, false);
        setIsAdjust(false);
    }

    /**
     * 设置图片大小
     */
    public void setImageSize(int width, int height) {
        // Selects free cropping; the size takes effect at the next initCropRect.
        setImageSizeWithMode(width, height, CutMode.MOED_FREE_CUT);
    }

    /**
     * 直接赋值
     */
    public void setImageBounds(int width, int height, int ratioX, int ratioY) {

        // Only stores the values; nothing is refitted until initCropRect runs on the first size
        // change or in resetCrop, and resetCrop replaces the ratio set here.
        imageRect = new Rect(0, 0, width, height);
        cropRatio.set(ratioX, ratioY);
    }

    /**
     * 根据裁剪模式设置图片大小和裁剪比例
     */
    public void setImageSizeWithMode(int width, int height, CutMode cutMode) {
        // MODE_ORIGINAL takes the new width and height directly, because getRatioPoint would read
        // the imageRect that is about to be replaced.
        Point point = cutMode == CutMode.MODE_ORIGINAL ? new Point(width, height) : getRatioPoint(cutMode);
        setImageBounds(width, height, point.x, point.y);
    }

    //外部修改裁剪比例，重置切图
    public boolean applyVisibleSize(int targetWidth, int targetHeight) {
        if (imageRect == null || imageRect.isEmpty()) {
            return false;
        }

        if (touchMode == TouchMode.MODE_LOCK) {
            Logger.debug("PictureData", "current touch mode is lock, return");
            return false;
        }

        if (viewWidth == 0 || viewHeight == 0) {
            Logger.debug("PictureData", "visible width or visible height is 0, return");
            return false;
        }

        // A zero target switches to free cropping in place, without animation and without moving
        // the frame.
        if (targetWidth == 0 || targetHeight == 0) {
            applyCropRatio(targetWidth, targetHeight);
            layoutCropRect(cropRectF);
            return true;
        }

        // The new frame is the largest centred rectangle of the target ratio over the whole image,
        // whatever the current crop position.
        Rect nRect = getRatioRect(imageRect, targetWidth, targetHeight);

        // A ratio that is too small is rejected through the error callback, and the crop stays
        // unchanged.
        if (minimumCropLength != 0 && (nRect.width() * displayRatio < minimumCropLength || nRect.height() * displayRatio < minimumCropLength)) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return false;
        }
        previousCropRectF.set(cropRectF);
        cropRectF.set(nRect);
        // cropRectF holds the final frame in view coordinates before applyCropRatio, whose size
        // sync reads it. During the animation each frame then replaces it.
        imageMatrix.mapRect(cropRectF);
        applyCropRatio(targetWidth, targetHeight);
        startAnimation(previousCropRectF, cropRectF);

        invalidate();
        return true;
    }

    public void setDisplayRatio(float ratio) {
        // Zero or negative values are ignored. The current cropRect is recomputed only at the next
        // sync.
        if (ratio > 0) {
            displayRatio = ratio;
        }
    }

    public void resetTouchMode() {
        touchMode = TouchMode.MODE_NONE;
    }

    /**
     * Updates the ratio, the minimum size and the label; the handle visibility for the new ratio
     * is applied at the next layoutCropRect.
     */
    private void applyCropRatio(int ratioX, int ratioY) {
        cropRatio.x = ratioX;
        cropRatio.y = ratioY;
        computeCropSize(ratioX, ratioY);
        syncCropRectFromRatio();
    }

    /**
     * Blocks dragging, scaling and handle resizing, and makes applyVisibleSize return false, until
     * resetTouchMode or resetCrop.
     */
    public void lockTouch() {
        touchMode = TouchMode.MODE_LOCK;
    }
}
