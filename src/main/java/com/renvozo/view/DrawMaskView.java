/*
 * Lets the user paint strokes over a bitmap shown through the inherited baseMatrix, and records
 * them into a separate mask bitmap of the same pixel size. touchDown, touchMove and touchUp map
 * each view point back into bitmap coordinates with the inverted matrix and grow one Path. They
 * draw that path into maskCanvas, and touchUp then hands the mask to the MaskListener and resets
 * the path. onSizeChanged builds the mask once, and computeFitScale gives the factor that turns
 * the pen width into bitmap pixels. onDraw shows the live path and a pen cursor, and passes the
 * current matrix and on-screen bitmap bounds to the touch handler.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.bitmap.BitmapUtil;
import ui.BitmapUtils;
import logging.Logger2;

public class DrawMaskView extends MultiFaceBaseView {

    public Bitmap sourceBitmap;
    private int viewWidth6;
    private int viewHeight6;
    private int bitmapWidth8;
    private int bitmapHeight8;
    private int scaledBitmapWidth;
    private int scaledBitmapHeight;
    /**
     * Zoom factor relative to the fit. It is reset to 1 when the mask is created and multiplied by
     * every zoomAt and onScaleUpdated step.
     */
    public float scale7;
    /**
     * Bitmap pixels per view pixel at the fitted size, from computeFitScale. It stays zero until
     * onSizeChanged has created the mask.
     */
    private float fitScale4;
    private RectF bitmapRect;
    /**
     * maskBitmap and maskCanvas are set on the first size change that finds a usable bitmap, so
     * the touch and clear methods must not run before then.
     */
    public Bitmap maskBitmap;
    public Canvas maskCanvas;
    private float lastX;
    private float lastY;
    private DrawMaskView.MaskListener maskListener;
    private Matrix inverseMatrix;
    public Paint displayPaint;
    /**
     * Pen diameter in view pixels. onDraw uses it directly for the cursor, and the touch methods
     * convert it to bitmap pixels.
     */
    public int penSize;
    private RemoveBlackEyesListener touchListener;
    private boolean initialized;
    public Path maskPath;
    private boolean showCursor;
    private int maskBgColor;
    private Paint maskPaint;
    private int maskPathColor;
    public boolean showCenterCircle;
    private MultiFaceBaseView.ActionListener scaleCallback;
    // 是否显示路径和圆圈
    private boolean canShow;
    /**
     * Keeps the last non-null listener so that setOperateEnable(true) can restore it after a
     * disable has set maskListener to null.
     */
    private DrawMaskView.MaskListener pendingMaskListener;
    /**
     * Reused in every onDraw for the bitmap rectangle mapped into view coordinates, so no RectF is
     * allocated per frame.
     */
    private final RectF mappedRect;
    // 触摸的时候的坐标
    private float touchX;
    private float touchY;
    // 暂停
    private boolean paused;
    private Paint circleFillPaint;
    private Paint circleStrokePaint;


    public DrawMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paused = false;
        inverseMatrix = new Matrix();
        penSize = 15;
        showCursor = false;
        maskBgColor = 0;
        maskPathColor = 0x7FFF7F00;
        showCenterCircle = false;
        canShow = true;
        mappedRect = new RectF();
        if (this.isInEditMode()) {
            return;
        }
        initialized = false;
        maskPath = new Path();
        this.touchListener = new RemoveBlackEyesListener(context, this);
        this.setOnTouchListener(touchListener);
        this.setFocusable(true);
        displayPaint = new Paint();
        displayPaint.setAntiAlias(true);
        displayPaint.setDither(false);
        displayPaint.setColor(0x7FFF7F00);
        displayPaint.setStyle(Paint.Style.STROKE);
        displayPaint.setStrokeJoin(Paint.Join.ROUND);
        displayPaint.setStrokeCap(Paint.Cap.ROUND);
        displayPaint.setStrokeWidth((float) penSize);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(false);
        maskPaint.setColor(maskPathColor);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeWidth((float) penSize);
    }

    public void touchMove(float x, float y) {
        float[] pos = new float[]{x, y};
        // 获取view的坐标系与bitmap坐标系转换的矩阵
        baseMatrix.invert(inverseMatrix);
        // 根据矩阵求解bitmap位置
        inverseMatrix.mapPoints(pos);
        float mappedX = pos[0];
        float mappedY = pos[1];
        // Smooths the stroke by curving toward the midpoint, with the previous point as control.
        // From (10,10) to a new point (20,30), the control is (10,10) and the curve ends at
        // (15,20).
        maskPath.quadTo(lastX, lastY, (mappedX + lastX) / 2, (mappedY + lastY) / 2);
        // The width is in bitmap pixels because the path lives in bitmap space. penSize 15,
        // fitScale4 2.78 and scale7 1 give about 41.7, and at scale7 2 the width drops to about
        // 20.9.
        displayPaint.setStrokeWidth((float) penSize * fitScale4 / scale7);
        // mask的stroke应该与display的stroke一致
        maskPaint.setStrokeWidth(displayPaint.getStrokeWidth());
        this.invalidate();
        // With canShow false the path still grows, but it is neither drawn into the mask nor shown
        // by onDraw.
        if (canShow) {
            // The whole path since touchDown is drawn again on every move, so with a translucent
            // maskPathColor the earlier segments are composited again each time.
            maskCanvas.drawPath(maskPath, maskPaint);
        }
        lastX = mappedX;
        lastY = mappedY;

        // touchX and touchY stay in view coordinates because onDraw draws the cursor without the
        // matrix.
        touchX = x;
        touchY = y;
        this.invalidate();
    }

    public void touchDown(float x, float y) {

        // 计算图片实际的位置
        float pos[] = {x, y};
        baseMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(pos);
        float mappedX = pos[0];
        float mappedY = pos[1];
        // Each gesture starts a new path, so strokes from earlier gestures survive only in
        // maskBitmap.
        maskPath.reset();
        maskPath.moveTo(mappedX, mappedY);
        Logger2.debug(
                "RemoveBlackEyesView",
                "penSize = " + penSize + "bmpScale = " + fitScale4 + "Stroke width = " + penSize * fitScale4);
        displayPaint.setStrokeWidth((float) penSize * fitScale4 / scale7);
        // mask的stroke应该与display的stroke一致
        maskPaint.setStrokeWidth(displayPaint.getStrokeWidth());
        if (canShow) {
            this.maskCanvas.drawPath(maskPath, maskPaint);
        }
        lastX = mappedX;
        lastY = mappedY;
        touchX = x;
        touchY = y;
        this.invalidate();
    }

    public void touchUp(float x, float y) {
        // The quadTo calls end at midpoints, so this line carries the stroke on to the last mapped
        // point.
        maskPath.lineTo(lastX, lastY);
        Logger2.debug("test", "penSize = " + penSize + "bmpScale = " + fitScale4 + "penSize * bmpScale = " +
                "" + penSize * scale7 + "penSize / bmpScale = " + penSize / fitScale4);
        displayPaint.setStrokeWidth(penSize * fitScale4 / scale7);
        // mask的stroke应该与display的stroke一致
        maskPaint.setStrokeWidth(displayPaint.getStrokeWidth());
        if (canShow) {
            maskCanvas.drawPath(maskPath, maskPaint);
        }
        // 把绘制好的mask交给监听者
        if (DrawMaskView.this.maskListener != null) {
            // The listener receives the live maskBitmap field, so later strokes and clears change
            // the bitmap it holds.
            DrawMaskView.this.maskListener.onMaskUpdated(maskBitmap);
        }
        // Resetting drops the on-screen path, leaving the stroke only in the mask.
        maskPath.reset();
        this.invalidate();
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    /**
     * Removes both the on-screen path and every stroke in the mask, leaving only maskBgColor.
     */
    public void clearMask() {
        maskPath.reset();
        this.invalidate();
        clearMaskCanvas();
    }

    public void zoomAt(float pivotx, float pivoty, float dScale, float zoomrate) {
        dScale *= 1;
        // scale7 and the matrix are scaled together so the pen-width formula follows the zoom.
        scale7 *= dScale;
        baseMatrix.postScale(dScale, dScale, pivotx, pivoty);
        float values[] = new float[9];
        baseMatrix.getValues(values);
        // 缩小到适配比例的一半以下时撤销这次缩放
        if (values[Matrix.MSCALE_X] / getFitScale() < 0.5) {
            scale7 *= 1 / dScale;
            baseMatrix.postScale(1 / dScale, 1 / dScale, pivotx, pivoty);
        }
        // The callback fires even when the step was reversed.
        if (scaleCallback != null) {
            scaleCallback.onActionTriggered();
        }
    }

    /**
     * Unlike setBitmap, this also hands the bitmap to the inherited setBitmapAndInvalidate. An
     * invalid bitmap leaves the previous one in place.
     */
    public void loadBitmap(Bitmap bitmap, boolean recompute) {
        if (!BitmapUtil.isValid(bitmap)) {
            return;
        }
        sourceBitmap = bitmap;
        bitmapWidth8 = bitmap.getWidth();
        bitmapHeight8 = sourceBitmap.getHeight();
        setBitmapAndInvalidate(sourceBitmap, recompute);

    }

    public void translateBy(float x, float y) {
        baseMatrix.postTranslate(x, y);
        this.invalidate();
    }

    /**
     * Only discards the current on-screen path and redraws; the mask keeps its strokes.
     */
    public void getDoubleDownPoint() {
        maskPath.reset();
        this.invalidate();
    }

    @Override
    public float getScale() {
        return scale7;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(sourceBitmap)) {
            return;
        }
        if (this.bitmapRect == null) {
            return;
        }
        if (canShow) {
            canvas.save();
            // The path is stored in bitmap coordinates, so it is drawn through baseMatrix to land
            // over the image.
            canvas.setMatrix(baseMatrix);
            canvas.drawPath(maskPath, displayPaint);
            canvas.restore();
        }

        // Runs on every frame, even when paused, so the touch handler sees the latest matrix and
        // bitmap bounds after zooms and pans.
        touchListener.setViewMatrix(baseMatrix);
        mappedRect.setEmpty();
        baseMatrix.mapRect(mappedRect, bitmapRect);
        touchListener.setBorderRect(mappedRect);
        if (paused) {
            return;
        }
        // The cursor paints are created lazily on the first frame that gets past the paused check.
        if (null == circleStrokePaint) {
            circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
            circleStrokePaint.setColor(Color.WHITE);
            circleStrokePaint.setAntiAlias(true);
            circleStrokePaint.setStrokeWidth(2);
        }

        if (null == circleFillPaint) {
            circleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circleFillPaint.setStyle(Paint.Style.FILL);
            circleFillPaint.setColor(0x7FFF7F00);
            circleFillPaint.setAntiAlias(true);
        }
        if (showCursor && canShow) {
            // penSize / 2 is integer division, so a pen of 15 gives a radius of 7 view pixels.
            canvas.drawCircle(touchX, touchY, penSize / 2, circleFillPaint);
            canvas.drawCircle(touchX, touchY, penSize / 2, circleStrokePaint);
        }

        if (showCenterCircle && canShow) {
            // This overwrites touchX and touchY, so while both flags are set the touch cursor is
            // also drawn at the center until the next touch event.
            touchX = getWidth() / 2;
            touchY = getHeight() / 2;
            canvas.drawCircle(touchX, touchY, penSize / 2, circleFillPaint);
            canvas.drawCircle(touchX, touchY, penSize / 2, circleStrokePaint);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(sourceBitmap)) {
            return;
        }
        // Runs once only, so later size changes keep the first fit scale and mask.
        if (!initialized) {
            viewWidth6= w;
            viewHeight6= h;
            fitScale4= this.computeFitScale(w, h, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // Example: a bitmap 3000 pixels wide with fitScale4 2.78 gives about 1080, its fitted
            // width in view pixels.
            scaledBitmapWidth = (int) (bitmapWidth8 / fitScale4);
            scaledBitmapHeight = (int) (bitmapHeight8 / fitScale4);

            Logger2.debug("beauty", "mBitmapWidth =  " + bitmapWidth8 + "mBitmapScaleWidth = " + scaledBitmapWidth);
            this.bitmapRect = new RectF(0, 0, bitmapWidth8, bitmapHeight8);
            try {
                // The mask has the source bitmap's pixel size, so its pixels line up one to one
                // with the image.
                this.maskBitmap = Bitmap.createBitmap(bitmapWidth8, bitmapHeight8, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError localOutOfMemoryError) {
                Logger2.debug("RemoveBlackEyesView", "failed to create mask bitmap with config ARGB_8888, " +
                        "trying to recreate mask bitmap with " +
                        "config RGB_565...");
                this.maskBitmap = Bitmap.createBitmap(bitmapWidth8, bitmapHeight8, Bitmap.Config.RGB_565);
            }
            maskCanvas = new Canvas(maskBitmap);
            // With the default maskBgColor of 0 this draws nothing. A color set through
            // setMaskBgColor before this point fills the new mask.
            maskCanvas.drawColor(maskBgColor);
            scale7 = 1.0F;
            initialized = true;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if (!BitmapUtil.isValid(bitmap)) {
            return;
        }
        sourceBitmap = bitmap;
        bitmapWidth8 = bitmap.getWidth();
        bitmapHeight8 = bitmap.getHeight();
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public void setLongPressCallback(RemoveBlackEyesListener.TouchCallback callback) {
        touchListener.setTouchListener(callback);
    }

    /**
     * Takes effect only at the next mask creation or clearMaskCanvas; existing mask pixels are not
     * repainted.
     */
    public void setMaskBgColor(int maskBgColor) {
        this.maskBgColor = maskBgColor;
    }

    /**
     * Changes only the mask paint. displayPaint keeps its own color, so the on-screen stroke looks
     * the same.
     */
    public void setMaskPathColor(int maskPathColor) {
        this.maskPathColor = maskPathColor;
        maskPaint.setColor(maskPathColor);
    }

    public void setNoOp(boolean enable) {

    }

    /**
     * Passing null stops callbacks but leaves pendingMaskListener in place.
     */
    public void setOnRemoveBlackEyesListener(DrawMaskView.MaskListener listener) {
        this.maskListener = listener;
        // 记住最近的监听者，以便重新启用操作时恢复
        if (listener != null) {
            this.pendingMaskListener = listener;
        }
    }

    /**
     * Turns both the mask callbacks and the touch handler's zoom flag on or off together.
     */
    public void setOperateEnable(boolean enable) {
        setOnRemoveBlackEyesListener(enable ? this.pendingMaskListener : null);
        setZoomEnable(enable);
    }

    public void setScaleCallback(MultiFaceBaseView.ActionListener listener) {
        this.scaleCallback = listener;
    }

    public void setZoomEnable(boolean defaultEnable) {
        if (touchListener != null) {
            touchListener.setCanShow(defaultEnable);
        }
    }

    @Override
    public void onScaleUpdated(float index) {
        // Multiplies rather than sets, so index is a relative factor, like dScale in zoomAt.
        scale7 *= index;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        this.invalidate();
    }


    public void clearMaskCanvas() {
        Paint paint = new Paint();
        // CLEAR first wipes every pixel to transparent. drawColor alone blends with the default
        // mode and would leave earlier strokes under a translucent background.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawPaint(paint);
        maskCanvas.drawColor(maskBgColor);
    }

    /**
     * Returns bitmap pixels per view pixel for the side that limits the fit. Example: a 1080x1920
     * view has ratio 0.5625 and a 3000x2000 bitmap has 1.5, so width limits and the result is
     * 3000/1080, about 2.78.
     */
    private float computeFitScale(int canvasWidth, int canvasHeight, int bitmapWidth, int bitmapHeight) {
        // 自适应的缩放系数
        float scale = 0;
        float viewRatio = (float) canvasWidth / canvasHeight;
        float bmpRatio = (float) bitmapWidth / bitmapHeight;
        if (viewRatio < bmpRatio) {
            // 以宽度为基准
            scale = bitmapWidth / (float) canvasWidth;

        } else {
            // 以高度为基准
            scale = bitmapHeight / (float) canvasHeight;
        }
        return scale;
    }

    /**
     * Receives the shared mask bitmap after each finished stroke.
     */
    public interface MaskListener {
        void onMaskUpdated(Bitmap mask);
    }
}
