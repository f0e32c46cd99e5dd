/*
 * After the base view draws, adds the markers for a slim stroke: a dashed start circle, a solid
 * end circle with a line and arrowhead back to the start, and an optional centre circle. The
 * markers are sized from the pen size and hidden while dragging. The view keeps its own bitmap
 * size, a fit scale computed once in onSizeChanged and a running zoom that zoomAt and
 * onScaleUpdated multiply. applySlim maps two view points through the inverse of baseMatrix into
 * normalised bitmap coordinates and reports them to the listener; setOperateEnable switches that
 * reporting and the markers off or back on.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;

import ui.BitmapUtils;
import com.renvozo.view.MultiFaceBaseView;
import screen.ScreenConfig;
import app.bitmap.BitmapUtil;
import logging.Logger2;

/**
 * 控制画面显示的View
 *
 */
public class SlimFaceView extends MultiFaceBaseView {

    /**
     * 是否正在双指缩放拖动，拖动时不绘制指示圆形
     */
    private boolean dragging;
    /**
     * Must be set and not recycled before onSizeChanged, or the fit and displayRect are never
     * computed and onDraw draws no markers.
     */
    private Bitmap bitmap;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float anchorX, anchorY;

    /**
     * Zoom relative to the fitted size: it starts at 1 and each step multiplies it, so two 1.2
     * steps give 1.44.
     */
    private float scale;
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * 当前的图片的尺寸
     */
    private int bitmapWidth, bitmapHeight;
    private int viewWidth, viewHeight;

    /**
     * Bitmap pixels per view pixel at the fitted size; e.g. a 2000×1000 bitmap in a 1000×1000 view
     * gives 2.
     */
    private float fitScale;
    /**
     * 按适配比例缩放后的图像尺寸
     */
    private int scaledWidth, scaledHeight;
    /**
     * 显示的最终区域
     */
    private RectF displayRect;
    private RectF tempRect = new RectF();

    /**
     * When true, onDraw draws an end-style circle at the view centre and overwrites endX and endY
     * with that centre.
     */
    public boolean showCenter = false;

    private OnSlimFaceListener listener;


    public SlimFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private int radius;
    private Paint dashedPaint;
    private Paint endPaint;
    private Paint crossPaint;
    private Paint whitePaint;
    private Paint circleFillPaint;
    private PathEffect dashEffect;

    private void initPaints() {
        if (isInEditMode()) {
            return;
        }

        // Dashes and gaps of 10 px each, with the pattern offset by 1 px.
        dashEffect = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setPathEffect(dashEffect);
        dashedPaint.setColor(0xFFA9A9A9);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(2 * ScreenConfig.density);

        endPaint = new Paint();
        endPaint.setAntiAlias(true);
        endPaint.setColor(0xFFA9A9A9);
        endPaint.setStyle(Paint.Style.STROKE);
        endPaint.setStrokeWidth(2 * ScreenConfig.density);

        crossPaint = new Paint();
        crossPaint.setAntiAlias(true);
        crossPaint.setColor(0xFFA9A9A9);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2 * ScreenConfig.density);

        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setColor(0xFF000000);
        // An alpha of 80 out of 255 makes the black fill translucent.
        circleFillPaint.setAlpha(80);
        circleFillPaint.setStyle(Paint.Style.FILL);


        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(2 * ScreenConfig.density);

        // The next onSizeChanged with a usable bitmap will compute the fit.
        initialized = false;
    }

    /**
     * Gates all three marker groups in onDraw; only setOperateEnable changes it.
     */
    private boolean rangeEnabled = true;

    private void setRangeEnable(boolean flag) {
        rangeEnabled = flag;
    }

    private float angle;
    private float startX, startY, endX, endY;

    /**
     * Returns the direction for Canvas.rotate that points from the up point back to the down
     * point. E.g. start (100,100) and end (0,0) give x=100, y=100 and asin 45°, so 90-45 = 45;
     * start (0,0) and end (0,100) give -90.
     */
    private float calcAngle(float downX, float downY, float upX, float upY) {
        float x = downX - upX;
        float y = downY - upY;
        // A zero-length stroke divides 0 by 0, giving NaN, which is mapped to 0.
        float asinAngle = (float) (Math.asin(x / Math.sqrt(x * x + y * y)) * 180 / Math.PI);
        float angle = 0;
        if (Float.isNaN(asinAngle)) {
            angle = 0;
        } else if ((x >= 0 && y <= 0) || (x <= 0 && y <= 0)) {
            angle = asinAngle - 90;
        } else if (x <= 0 && y >= 0) {
            angle = -270 - asinAngle;
        } else if (x >= 0 && y >= 0) {
            angle = 90 - asinAngle;
        }
        return angle;
    }

    /**
     * Only stores the point and redraws; whether the end marker shows depends on showEnd.
     */
    public void setEndPoint(float x, float y) {
        endX = x;
        endY = y;
        Logger2.debug("test", "setFinalPoint x = " + x + "y = " + y);
        invalidate();
    }
    public void setStartPoint(float x, float y) {
        startX = x;
        startY = y;
        Logger2.debug("test", "setStartPoint x = " + x + "y = " + y);
        invalidate();
    }

    private boolean showStart = false;
    private boolean showEnd = false;


    /**
     * Unlike the point setters this does not invalidate; callers redraw afterwards.
     */
    public void setShowEnd(boolean b) {
        showEnd = b;
    }

    public void setShowStart(boolean b) {
        showStart = b;
    }

    private boolean initialized;


    /**
     * Points arrive in view coordinates. The inverse of baseMatrix maps them to bitmap pixels, and
     * dividing by the bitmap size normalises them; e.g. pixel (500, 250) of a 1000×500 bitmap
     * becomes (0.5, 0.5).
     */
    public void applySlim(float x1, float y1, float x2, float y2) {
        Logger2.info("CosmeticView", "startX=" + x1 + "startY" + y1 + "endX" + x2 + "endY" + y2);
        float[] points = new float[]{x1, y1, x2, y2};
        Matrix inverse = new Matrix();
        baseMatrix.invert(inverse);
        //基于图片坐标系的点坐标
        inverse.mapPoints(points);
        x1 = points[0];
        y1 = points[1];

        x2 = points[2];
        y2 = points[3];

        //归一化
        x1 = x1 / bitmapWidth;
        y1 = y1 / bitmapHeight;

        x2 = x2 / bitmapWidth;
        y2 = y2 / bitmapHeight;

        // Nothing is reported while operation is disabled, because setOperateEnable(false) clears
        // the listener.
        if (listener != null) {
            Logger2.debug("test", "mBitmapWidth = " + bitmapWidth + "mScale = " + scale + "bmpScale = " + fitScale);
            // The last argument is the fitted display width times the zoom; e.g. a 2000 px bitmap
            // with fitScale 2 and scale 1.5 gives 1500.
            listener.onSlimUpdate(x1, y1, x2, y2, bitmapWidth / fitScale * scale);
        }
    }




    public void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * Only scaleX is used, for both axes. If the matrix's x scale falls below half the fit scale,
     * e.g. to 0.45 after a 0.9 step, the inverse 1/0.9 undoes both the matrix change and the scale
     * update.
     */
    public void zoomAt(float focusX, float focusY, float scaleX, float scaleY) {
        float factor = scaleX * 1.0f;
        scale *= scaleX;
        // Pre scale
        baseMatrix.postScale(factor, factor, focusX, focusY);

        float[] values = new float[9];
        baseMatrix.getValues(values);
        if (values[0] / getFitScale() < 0.5) {
            float inverseFactor = 1.0f / factor;
            scale = scale * inverseFactor;
            // 缩回上一次的大小
            baseMatrix.postScale(inverseFactor, inverseFactor, focusX, focusY);
        }
    }

    /**
     * 设置当前的图片
     */
    public void setImage(Bitmap bitmap, boolean clear) {
        // An invalid bitmap is ignored and leaves everything unchanged.
        if (BitmapUtil.isValid(bitmap)) {
            this.bitmap = bitmap;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = this.bitmap.getHeight();
            setBitmapAndInvalidate(this.bitmap, clear);
        }
    }

    /**
     * 移动
     */
    public void translate(float px, float py) {
        // The pan is in view pixels and is applied after any earlier scaling in the matrix.
        baseMatrix.postTranslate(px, py);
        invalidate();
    }

    @Override
    public float getScale() {
        Logger2.info("CosmeticView", "mScale=" + scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }

        // Markers are skipped when the bitmap is gone, before onSizeChanged has built displayRect,
        // and while a pinch is in progress.
        if(!BitmapUtils.isAvailable(bitmap)) {
            return;//防止切换进程-图片不存在，崩溃
        }

        if (displayRect == null) {
            return;
        }

        tempRect.setEmpty();

        if (dragging) {
            return;
        }
        // Recomputed every frame, so a pen-size change applies at the next redraw; integer halving
        // drops an odd remainder.
        radius = SlimFaceActivity.getPenSize() / 2;

        if (showStart && rangeEnabled) {
            canvas.drawCircle(startX, startY, radius, dashedPaint);
            canvas.drawCircle(startX, startY, radius - ScreenConfig.density * 1, circleFillPaint);

            // Four ticks running from one third to two thirds of the radius form a cross with an
            // open centre; e.g. radius 30 draws them 10 to 20 px from the centre.
            canvas.drawLine(startX - radius*2/3, startY, startX - radius/3, startY, crossPaint);
            canvas.drawLine(startX, startY - radius*2/3, startX, startY - radius/3, crossPaint);
            canvas.drawLine(startX + radius/3, startY, startX + radius*2/3, startY, crossPaint);
            canvas.drawLine(startX, startY + radius*2/3, startX, startY + radius/3, crossPaint);
        }
        if (showEnd && rangeEnabled) {
            canvas.drawCircle(endX, endY, radius, endPaint);
            canvas.drawCircle(endX, endY, radius - ScreenConfig.density * 1, circleFillPaint);
            canvas.drawLine(endX - radius*2/3, endY, endX - radius/3, endY, crossPaint);
            canvas.drawLine(endX, endY - radius*2/3, endX, endY - radius/3, crossPaint);
            canvas.drawLine(endX + radius/3, endY, endX + radius*2/3, endY, crossPaint);
            canvas.drawLine(endX, endY + radius/3, endX, endY + radius*2/3, crossPaint);
            // A connector runs from start to end, then two 15 px strokes rotated ±30° about the
            // end point form the arrowhead.
            canvas.drawLine(startX, startY, endX, endY, whitePaint);
            angle = calcAngle(startX, startY, endX, endY);
            // save and restore keep each rotation from affecting later drawing.
            canvas.save();
            canvas.rotate(angle + 30, endX, endY);
            canvas.drawLine(endX, endY, endX + 15, endY, whitePaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(angle - 30, endX, endY);
            canvas.drawLine(endX, endY, endX +15, endY, whitePaint);
            canvas.restore();
        }
        if (showCenter && rangeEnabled) {
            // Integer halves of the view size replace any end point set by a drag.
            endX = getWidth() / 2;
            endY = getHeight() / 2;
            canvas.drawCircle(endX, endY, radius, endPaint);
            canvas.drawCircle(endX, endY, radius - ScreenConfig.density * 1, circleFillPaint);

            canvas.drawLine(endX - radius*2/3, endY, endX - radius/3, endY, crossPaint);
            canvas.drawLine(endX, endY - radius*2/3, endX, endY - radius/3, crossPaint);
            canvas.drawLine(endX + radius/3, endY, endX + radius*2/3, endY, crossPaint);
            canvas.drawLine(endX, endY + radius/3, endX, endY + radius*2/3, crossPaint);
        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }

        // Runs once, the first time the view has a positive size while a usable bitmap is set;
        // later size changes keep the old fit and displayRect. E.g. a 1080×1920 view and a
        // 2000×1000 bitmap give fitScale ≈1.85, a 1080×540 rect and a top of 690.
        if (w > 0 && h > 0 && !initialized && bitmap != null && !bitmap.isRecycled()) {
            viewWidth = w;
            viewHeight = h;

            fitScale = computeFitScale(w, h, bitmap.getWidth(), bitmap.getHeight());

            scaledWidth = (int) (bitmapWidth / fitScale);
            scaledHeight = (int) (bitmapHeight / fitScale);
            int left = (viewWidth - scaledWidth) / 2;
            int top = (viewHeight - scaledHeight) / 2;
            //得到最大范围，这个值不会变了
            displayRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
            cacheBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, android.graphics.Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            scale = 1;
            initialized = true;
        }
    }


    /**
     * Unlike setImage, this only records the bitmap and its size, without handing it to the base
     * view or redrawing; null is ignored.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    /**
     * The first non-null listener set becomes the default that setOperateEnable(true) restores.
     */
    public void setOnSlimFaceListener(OnSlimFaceListener slimFaceListener) {
        listener = slimFaceListener;
        if (defaultListener == null) {
            defaultListener = slimFaceListener;
        }
    }

    private OnSlimFaceListener defaultListener;

    /**
     * Disabling drops the listener, so applySlim reports nothing, and hides every marker; enabling
     * restores the default listener.
     */
    public void setOperateEnable(boolean enable) {
        if (enable) {
            setOnSlimFaceListener(defaultListener);
        } else {
            setOnSlimFaceListener(null);
        }
        setRangeEnable(enable);
    }

    /**
     * Multiplies scale by the factor, the same bookkeeping that zoomAt does.
     */
    @Override
    public void onScaleUpdated(float scaleY) {
        scale *= scaleY;
    }

    /**
     * While true, onDraw draws no markers.
     */
    public void setDragging(boolean flag) {
        Logger2.info("CosmeticView", "isDragging" + flag);
        dragging = flag;
        invalidate();
    }


    /**
     * The four coordinates are the bitmap-normalised points from applySlim.
     */
    public interface OnSlimFaceListener {

        void onSlimUpdate(float startX, float startY, float endX, float endY, float radius);
    }

    /**
     * @return fitScale 根据图片的大小与view的大小计算初始缩放值，使这个图片适合显示
     */
    private float computeFitScale(int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight) {
        float fitScale;
        boolean fitWidth;
        // Comparing aspect ratios picks the limiting side: a bitmap relatively wider than the view
        // fits by width, otherwise by height, so the whole picture fits inside the view.
        fitWidth = (viewWidth / (float) viewHeight) < (bitmapWidth / (float) bitmapHeight);
        if (fitWidth) {
            // 按宽度适配
            fitScale = bitmapWidth / (float) viewWidth;
        } else {
            // 按高度适配
            fitScale = bitmapHeight / (float) viewHeight;
        }
        return fitScale;
    }

}
