/*
 * Paints a brush mask over an image that is shown through baseMatrix. Touch points arrive in view
 * coordinates through startStroke, drawStrokeTo and endStroke, are mapped back into bitmap pixels
 * with the inverse of baseMatrix, and are drawn as a smoothed Path. resultBitmap holds only the
 * stroke in progress and is what onDraw shows. strokeBitmap collects each finished stroke and is
 * handed to the StrokeListener when a stroke ends. Both layers match the source size and are built
 * once, in the first onSizeChanged that sees a valid source bitmap, so nothing is painted before
 * that. zoomScale tracks zoom relative to the fitted image and narrows the brush in bitmap pixels
 * as the user zooms in.
 */
package com.renvozo.meitupic.modularbeautify;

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
import app.bitmap.BitmapUtil;
import logging.Logger2;

import com.renvozo.view.MultiFaceBaseView;

public class BrightEyesView extends MultiFaceBaseView {

    /**
     * When true, onDraw returns after updating the touch listener, so no brush circle is drawn.
     */
    private boolean operateLocked = false;
    /**
     * Brush diameter in view pixels. It is converted to bitmap pixels for strokes and used as-is
     * for the indicator circle.
     */
    public int penSize = 15;

    /**
     * Current stroke in bitmap coordinates; reset at the start and at the end of each stroke.
     */
    private Path strokePath;
    private Paint borderPaint;
    private Paint fillPaint;


    private boolean showTouchPoint = false;

    /**
     * Draws the brush circle at the view center; onDraw overwrites touchX and touchY to do so.
     */
    public boolean showCenterPoint = false;


    /**
     *  Stroke path and color
     *  底层绘制路径和笔刷颜色
     */
    private Canvas strokeCanvas;
    /**
     * Mask holding every finished stroke until clearStrokeCanvas wipes it; same pixel size as
     * sourceBitmap.
     */
    private Bitmap strokeBitmap;
    /**
     * Half-transparent white brush with round caps and joins; its width is set again before each
     * draw.
     */
    private Paint strokePaint2;
    private Paint bitmapPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public Bitmap sourceBitmap;
    private int viewWidth3;
    private int viewHeight3;
    private int bitmapWidth3;
    private int bitmapHeight3;
    /**
     * Source pixels per view pixel when the image fits the view, from computeBitmapScale.
     */
    private float bitmapScale3;
    /**
     * Source size divided by bitmapScale3, which is the fitted size in view pixels.
     */
    private int scaledBitmapWidth;
    private int scaledBitmapHeight;
    /**
     * Last accepted stroke point in bitmap coordinates, used as the control point for the next
     * curve.
     */
    private float lastX;
    private float lastY;
    /**
     * Last accepted touch in view coordinates, where onDraw draws the brush circle.
     */
    private float touchX;
    private float touchY;
    private float pivotX;
    private float pivotY;
    /**
     * Zoom relative to the fitted image: set to 1 on init and multiplied by every scale step from
     * scaleAt or onScaleUpdated.
     */
    private float zoomScale;
    /**
     * Bitmap bounds in bitmap pixels; onDraw maps them through baseMatrix to get the on-screen
     * image rect.
     */
    private RectF bitmapRect;
    public Bitmap resultBitmap;
    private Canvas resultCanvas;//绘制完成图画布
    /**
     * Set once in onSizeChanged so the layers and scale are built a single time; later size
     * changes keep them.
     */
    private boolean initialized;

    private BrightEyesListener touchListener;

    /**
     * First non-null listener given to setOnBrightEyesListener; setOperateEnable(true) restores
     * it.
     */
    private StrokeListener defaultStrokeListener;

    private StrokeListener strokeListener;

    /**
     * When false, strokes still update the path and the listener still fires, but nothing is
     * painted and no brush circle is shown.
     */
    private boolean canShow = true;

    /**
     * Reused on every onDraw.
     */
    private final RectF displayRect = new RectF();

    public BrightEyesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no listener or paints are set up; onDraw and onSizeChanged also
        // return early there.
        if (isInEditMode()) return;

        initialized = false;

        strokePath = new Path();

        touchListener = new BrightEyesListener(context, this);
        this.setOnTouchListener(touchListener);
        this.setFocusable(true);

        strokePaint2 = new Paint();
        strokePaint2.setAntiAlias(true);
        strokePaint2.setDither(false);
        strokePaint2.setColor(0x7fffffff);
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokePaint2.setStrokeJoin(Paint.Join.ROUND);
        strokePaint2.setStrokeCap(Paint.Cap.ROUND);
        strokePaint2.setStrokeWidth(penSize);

    }

    /**
     * Wipes resultBitmap to transparent with CLEAR mode. It does nothing before the layers exist.
     */
    private void clearResultCanvas() {
        if(resultCanvas!=null) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            resultCanvas.drawPaint(paint);
            invalidate();
        }
    }

    /**
     * 设置层跟随状态待确定
     */
    private void setZoomEnable(boolean boo) {
        // Forwards to the touch listener's own canShow flag, which is separate from this view's
        // canShow.
        if (touchListener != null) {
            touchListener.setCanShow(boo);
        }
    }

    /**
     * Extends the current stroke to a view point. The point is mapped into bitmap pixels first. A
     * move smaller than 4 pixels on both axes is ignored, so lastX, lastY and the brush circle
     * stay where they were until the finger travels far enough.
     */
    public void drawStrokeTo(float x, float y) {
        float[] pts={x,y};
        Matrix matrix = new Matrix();
        Matrix basematrix = BrightEyesView.this.baseMatrix;
        basematrix.invert(matrix);
        matrix.mapPoints(pts);
        float mappedX = pts[0];
        float mappedY = pts[1];

        float dx = Math.abs(mappedX - lastX);
        float dy = Math.abs(mappedY - lastY);
        if (dx >= 4 || dy >= 4) {
            // Curves to the midpoint, with the previous point as control, which smooths the line.
            // For example, last (100,100) and new (110,104) add a curve that ends at (105,102).
            strokePath.quadTo(lastX, lastY, (mappedX + lastX) / 2, (mappedY + lastY) / 2);
            // Width in bitmap pixels. With penSize 15, bitmapScale3 2 and zoomScale 1.5, the brush
            // is 20 pixels wide in the bitmap.
            strokePaint2.setStrokeWidth(penSize * bitmapScale3/zoomScale);
            // The result layer is wiped and the whole path redrawn, so it shows only the current
            // stroke. strokeCanvas takes the finished path once, in endStroke.
            clearResultCanvas();
            if (canShow && resultCanvas!=null && strokeCanvas!=null) {
                resultCanvas.drawPath(strokePath,strokePaint2);
            }
            lastX = mappedX;
            lastY = mappedY;
            touchX = x;
            touchY = y;
        }
        invalidate();
    }
    /**
     * Begins a stroke at a view point. It maps the point into bitmap space, starts a new path
     * there, and paints that path into both the live layer and the mask.
     */
    public void startStroke(float x, float y) {

        float[] pts={x,y};
        Matrix matrix = new Matrix();
        Matrix basematrix = BrightEyesView.this.baseMatrix;
        basematrix.invert(matrix);
        matrix.mapPoints(pts);
        float mappedX = pts[0];
        float mappedY = pts[1];

        strokePath.reset();
        strokePath.moveTo(mappedX, mappedY);

        Logger2.debug("test","penSize = "+penSize+"bmpScale = "+bitmapScale3+"Stroke width = "+penSize*bitmapScale3);
        strokePaint2.setStrokeWidth(penSize*bitmapScale3/zoomScale);
        clearResultCanvas();
        if (canShow) {
            if(resultCanvas!=null){
                resultCanvas.drawPath(strokePath,strokePaint2);
            }
            if(strokeCanvas!=null){
                strokeCanvas.drawPath(strokePath,strokePaint2);
            }
        }
        lastX = mappedX;
        lastY = mappedY;
        touchX = x;
        touchY = y;
        invalidate();
    }
    public void endStroke(final float x, final float y) {
        // Ends the path at the last accepted point rather than at (x, y), so the stroke stops
        // where the last 4-pixel step landed.
        strokePath.lineTo(lastX, lastY);
        Logger2.debug("test","penSize = "+penSize+"bmpScale = "+bitmapScale3+"penSize * bmpScale = "+penSize*zoomScale+"penSize / bmpScale = "+penSize/bitmapScale3);
        strokePaint2.setStrokeWidth(penSize*bitmapScale3/zoomScale);
        if (canShow) {
            if(resultCanvas!=null){
                resultCanvas.drawPath(strokePath, strokePaint2);
            }
            if(strokeCanvas!=null){
                strokeCanvas.drawPath(strokePath, strokePaint2);
            }
        }
        // Reset and clear empty the live layer, which leaves the stroke only in strokeBitmap for
        // the listener.
        strokePath.reset();
        clearResultCanvas();
        invalidate();
        if (strokeListener != null) {
            strokeListener.onStrokeFinished(strokeBitmap);
        }
    }

    public void setShowTouchPoint(boolean showTouchPoint) {
        this.showTouchPoint = showTouchPoint;
    }

    public void setPivot(float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    /**
     * Zooms uniformly about (dx, dy), using sx for both axes. zoomScale and baseMatrix change
     * together. Example: fit scale 0.5, current X scale 0.3 and sx 0.8 give 0.24, which is 0.48 of
     * fit, so both are scaled back by 1/0.8.
     */
    public void scaleAt(float dx, float dy, float sx, float sy) {
        final float deltaScale = sx * 1.0f;
        zoomScale *= sx;
        baseMatrix.postScale(deltaScale, deltaScale, dx, dy);

        float[] values = new float[9];
        baseMatrix.getValues(values);
        // Undo the scale step when it shrinks the image below half of the fit scale
        if (values[Matrix.MSCALE_X] / getFitScale() < 0.5) {
            zoomScale *= 1 / deltaScale;
            baseMatrix.postScale(1 / deltaScale, 1 / deltaScale, dx, dy);
        }
    }

    /**
     * Returns at once for an invalid bitmap. The layers are sized in the first onSizeChanged that
     * sees a valid bitmap, so a bitmap loaded after that keeps the earlier layer size.
     */
    public void loadBitmap(Bitmap bitmap, boolean fitScreen) {
        if (!BitmapUtil.isValid(bitmap)) {
            return;
        }
        this.sourceBitmap = bitmap;
        bitmapWidth3 = bitmap.getWidth();
        bitmapHeight3 = this.sourceBitmap.getHeight();
        setBitmapAndInvalidate(this.sourceBitmap, fitScreen);
    }

    public void translate(float dx, float dy) {
        baseMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /**
     * Drops the stroke in progress from the path and the live layer. Anything startStroke already
     * drew into strokeBitmap stays there.
     */
    public void getDoubleDownPoint() {
        strokePath.reset();
        clearResultCanvas();
        invalidate();
    }

    public void setTouchEnabled(boolean touchEnable) {
    }

    @Override
    public float getScale() {
        return zoomScale;
    }

    @Override
    public void drawFrame(Canvas canvas, boolean bound) {
        if (isAnimating) {
            animMatrix.set(animStartMatrix);
            long now = System.currentTimeMillis();
            long offset = now - animStartTime;
            if (offset <= animationTime) {
                // percent holds elapsed milliseconds, not a fraction, so the speeds are per
                // millisecond: 200 ms at scaleSpeed 0.001 scales by 1.2.
                float percent = (float) offset;
                if (scaleSpeed != 1.0f) {
                    float ss = percent * scaleSpeed + 1.0f;
                    animMatrix.postScale(ss, ss, center.x, center.y);
                }

                float dx = percent * motionSpeedX;
                float dy = percent * motionSpeedY;
                animMatrix.postTranslate(dx, dy);
                if (rotateSpeed != 0.0f)
                    animMatrix.postRotate(percent * rotateSpeed, center.x + dx, center.y + dy);
                if (bound) canvas.drawBitmap(sourceBitmap, animMatrix, bitmapPaint2);
                invalidate();

            } else {

                resetState();

                if (bound) canvas.drawBitmap(sourceBitmap, baseMatrix, bitmapPaint2);
            }

        } else {
            if (bound) {
                canvas.drawBitmap(sourceBitmap, baseMatrix, bitmapPaint2);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;
        if (!BitmapUtil.isValid(sourceBitmap)) {
            return;
        }
        if (!BitmapUtil.isValid(resultBitmap)) {
            return;
        }
        try{
            canvas.drawBitmap(resultBitmap, baseMatrix, bitmapPaint2);
            float[] matrix = new float[9];
            baseMatrix.getValues(matrix);
            String matrixInfo = "" + matrix[0] + matrix[1] + matrix[2] + matrix[3] + matrix[4] + matrix[5] + matrix[6] + matrix[7] + matrix[8];
            Logger2.debug("size_bitmap", sourceBitmap.getWidth() + "," + sourceBitmap.getHeight() + "  :" + matrixInfo);
        } catch(NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // Runs before the operateLocked check, so the listener gets this frame's matrix and bounds
        // even when the circle is hidden.
        touchListener.setMatrix(baseMatrix);
        displayRect.setEmpty();
        baseMatrix.mapRect(displayRect, bitmapRect);
        touchListener.setBorderRect(displayRect);
        if (operateLocked) return;

        // Paints are created on the first unlocked frame and reused after that.
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(2.0f);
        }
        if(fillPaint == null){
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x7fffffff);
            fillPaint.setAntiAlias(true);
        }
        if (showTouchPoint && canShow) {

            // penSize / 2 is integer division: 15 gives a radius of 7.
            canvas.drawCircle(touchX, touchY, penSize / 2, fillPaint);
            canvas.drawCircle(touchX, touchY, penSize / 2, borderPaint);
        }
        if (showCenterPoint && canShow) {
            // Moves the stored touch point to the view center, so showTouchPoint also draws there
            // until the next stroke update.
            touchX = this.getWidth() / 2;
            touchY = this.getHeight() / 2;
            canvas.drawCircle(touchX, touchY, penSize / 2, fillPaint);
            canvas.drawCircle(touchX, touchY, penSize / 2, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) return;
        if (!initialized && BitmapUtil.isValid(sourceBitmap)) {

            viewWidth3 = w;
            viewHeight3 = h;
            bitmapScale3 = computeBitmapScale(w, h, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Logger2.debug("beauty", "bmpScale = " + bitmapScale3);
            scaledBitmapWidth = (int) (bitmapWidth3 / bitmapScale3);
            scaledBitmapHeight = (int) (bitmapHeight3 / bitmapScale3);
            Logger2.debug("beauty", "mBitmapWidth =  " + bitmapWidth3 + "mBitmapScaleWidth = " + scaledBitmapWidth);
            int bitmapScaledLeft = (viewWidth3 - scaledBitmapWidth) / 2;
            int bitmapScaledTop = (viewHeight3 - scaledBitmapHeight) / 2;
            bitmapRect = new RectF(0, 0, bitmapWidth3, bitmapHeight3);
            // Both layers have the source's full pixel size, so path points from the inverse
            // baseMatrix land directly on them.
            strokeBitmap = Bitmap.createBitmap(bitmapWidth3, bitmapHeight3, Bitmap.Config.ARGB_8888);
            resultBitmap = Bitmap.createBitmap(bitmapWidth3, bitmapHeight3, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
            strokeCanvas = new Canvas(strokeBitmap);
            zoomScale = 1f;
            initialized = true;

        }
    }

    /**
     * Stores a non-null bitmap and its size, with no validity check and no redraw, unlike
     * loadBitmap.
     */
    public void setBitmap(Bitmap bmpInput ) {
        if (bmpInput != null) {
            this.sourceBitmap = bmpInput;
            this.bitmapWidth3 = bmpInput.getWidth();
            bitmapHeight3 = bmpInput.getHeight();
        }
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public void setLongPressCallback(BrightEyesListener.TouchCallback callback) {
        touchListener.setCallback(callback);
    }

    /**
     * Passing null detaches the current listener but keeps the stored default.
     */
    public void setOnBrightEyesListener(StrokeListener listener) {
        strokeListener = listener;
        if (defaultStrokeListener == null) defaultStrokeListener = listener;
    }

    /**
     * Disabling detaches the stroke listener and turns off the touch listener's canShow. Enabling
     * restores the default listener.
     */
    public void setOperateEnable(boolean operateEnable) {
        setOnBrightEyesListener(operateEnable ? defaultStrokeListener : null);
        setZoomEnable(operateEnable);
    }

    @Override
    public void onScaleUpdated(float s) {
        zoomScale *= s;
    }

    public void setOperateLocked(boolean operateLocked) {
        this.operateLocked = operateLocked;
        invalidate();
    }

    /**
     * Wipes the accumulated mask. strokeCanvas exists only after the first onSizeChanged with a
     * valid bitmap.
     */
    public void clearStrokeCanvas() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokeCanvas.drawPaint(paint);
    }

    /**
     * Receives strokeBitmap itself, the shared mask that later strokes keep drawing into.
     */
    public interface StrokeListener {
        void onStrokeFinished(Bitmap mask);
    }

    /**
     * Returns source pixels per view pixel for a fit. It uses the width ratio when the source is
     * relatively wider than the view, and the height ratio otherwise. For example, 1000x2000 in
     * 1080x1920 uses 2000/1920 ≈ 1.04.
     */
    private float computeBitmapScale(int dstW, int dstH, int srcW, int srcH) {
        float srcRatio = srcW / (float) srcH;
        float dstRatio = dstW / (float) dstH;
        if (dstRatio < srcRatio) {
            return srcW / (float) dstW;
        } else {
            return srcH / (float) dstH;
        }
    }
}
