/*
 * Shows a photo that can be zoomed and panned, with a brush layer whose strokes are recorded in
 * the photo's own pixel coordinates. Nothing works until onSizeChanged has run once with a bitmap
 * already set: it fits the bitmap into the view, sets the matrices' start state and creates the
 * mask and preview bitmaps with their canvases. A stroke is startStroke, then drawQuadStroke per
 * move, then endStroke; moves appear only on the preview layer, and endStroke commits the whole
 * path to the mask and hands the mask bitmap to the listener. Unless the cursor is hidden, onDraw
 * also eases the image back into place and the zoom back toward the range 1 to 50, one small step
 * per frame.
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
import android.view.View;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import ui.BitmapUtils;

/**
 * 祛皱 画笔相关view
 *
 **/

public class RemoveWrinkleView extends View {
    /**
     * onDraw draws nothing until this is set and passes BitmapUtils.isAvailable.
     */
    public Bitmap sourceBitmap;
    //maskCanvas为蒙版canvas,previewCanvas为显示canvas
    public Canvas maskCanvas;
    /**
     * Both canvases exist only after the first onSizeChanged that sees a bitmap, so every method
     * that draws through them needs that to have happened first, or it throws
     * NullPointerException.
     */
    public Canvas previewCanvas;
    //maskBitmap为用户画的path蒙版，maskBitmapCopy为真实显示视图
    public Bitmap maskBitmapCopy;
    private Bitmap maskBitmap;
    /**
     * Given in screen pixels; strokes convert it to bitmap pixels with bmpScale and scale, while
     * the cursor circle uses it directly with penSize / 2 as an integer radius (15 gives 7).
     */
    public int penSize;
    public boolean centerCursor;
    // 触摸监听器类
    private RemoveWrinkleListener touchListener;
    private OnMaskUpdateListener maskListener;
    //当前放大倍数
    private float scale;
    //原始位图的缩放比例
    private float bmpScale;
    /**
     * The photo's bounds in view coordinates at the initial fit; stays null until onSizeChanged
     * initializes, which keeps onDraw from drawing.
     */
    private RectF displayRect;
    /**
     * bitmapMatrix maps bitmap pixels to view pixels and draws both the photo and the preview
     * layer; its inverse turns touches into bitmap coordinates. previewMatrix starts as identity
     * and gets the same zooms and pans, so it maps the initial view rect to the current one.
     */
    private Matrix bitmapMatrix;
    private Matrix previewMatrix;
    private Matrix maskMatrix;
    private Paint previewPaint;
    private Paint maskPaint;
    private Paint bitmapPaint;
    private Path strokePath;
    /**
     * mLastX/mLastY hold the previous stroke point in bitmap coordinates, mTouchX/mTouchY the raw
     * view position for the cursor, and mCenterX/mCenterY the pivot for onDraw's zoom limiting.
     */
    private float mLastX, mLastY, mTouchX, mTouchY, mCenterX, mCenterY;
    private Paint mBorderPaint, mCenterPaint;
    private boolean touchActive;
    //蒙版背景颜色与画笔颜色
    private int maskBgColor;
    private int maskPaintColor;
    /**
     * Once true, later size changes keep the existing transform and mask.
     */
    private boolean initialized;
    /**
     * The last non-null listener, kept so setOperateEnable(true) can restore it after a detach.
     */
    private OnMaskUpdateListener savedMaskListener;
    /**
     * When false, strokes still build the path and track points, but nothing reaches either canvas
     * and no cursor is shown; endStroke still notifies the listener.
     */
    private boolean canShow;
    /**
     * Final and refilled on each onDraw rather than allocated per frame.
     */
    private final RectF mappedRect;
    /**
     * Recorded only at the first initialization.
     */
    private int mViewWidth, mViewHeight;
    // 原始bitmap的宽高
    private int mBitmapWidth, mBitmapHeight;
    //显示在最外围的缩放尺寸
    private int mBitmapScaleWidth, mBitmapScaleHeight;

    /**
     * In the layout editor this returns before creating paints and matrices; onDraw and
     * onSizeChanged return at once in that mode too.
     */
    public RemoveWrinkleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mappedRect = new RectF();
        centerCursor = false;
        touchActive = false;
        //笔触
        penSize = 15;
        maskBgColor = 0;
        //笔触颜色
        maskPaintColor = 0x7FFF7F00;
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canShow = true;

        if (isInEditMode()) {
            return;
        }

        initialized = false;
        strokePath = new Path();
        bitmapMatrix = new Matrix();
        previewMatrix = new Matrix();
        maskMatrix = new Matrix();
        touchListener = new RemoveWrinkleListener(context, this);
        // The listener gets this view, and onDraw feeds it the display matrix and the on-screen
        // image bounds.
        setOnTouchListener(touchListener);
        setFocusable(true);
        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);
        previewPaint.setDither(false);
        // The preview color is fixed; setMaskPathColor changes only maskPaint.
        previewPaint.setColor(0x7FFF7F00);
        previewPaint.setStyle(Paint.Style.STROKE);
        // Round joins and caps keep a path built from quad segments free of corners where its
        // direction changes.
        previewPaint.setStrokeJoin(Paint.Join.ROUND);
        previewPaint.setStrokeCap(Paint.Cap.ROUND);
        previewPaint.setStrokeWidth(penSize);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(false);
        maskPaint.setColor(maskPaintColor);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeWidth(penSize);

    }

    /**
     * 清空预览层
     */
    private void clearPreviewLayer() {
        Paint paint = new Paint();
        // CLEAR sets every pixel of maskBitmapCopy to transparent whatever the paint color;
        // maskBitmap is untouched.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        previewCanvas.drawPaint(paint);
        invalidate();

    }

    /**
     * 是否展示中心点
     *
     * @param hide 用于判断是否隐藏标准点
     */
    public void setHideCursor(boolean hide) {
        // While hidden, onDraw returns before the cursor and also before the recentering and zoom
        // limiting, so the image stays where the last gesture left it.
        hideCursor = hide;
        invalidate();
    }

    private boolean hideCursor = false;

    /**
     * 清空蒙版
     */
    public void clearMask() {
        final Paint paint = new Paint();
        // maskBitmap is wiped to transparent, then refilled with maskBgColor, so a color from
        // setMaskBgColor takes effect here. The listener is not told and the preview layer is left
        // as it is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawPaint(paint);
        maskCanvas.drawColor(maskBgColor);

    }


    public void drawQuadStroke(float x, float y) {

        // The touch goes through the inverse of bitmapMatrix into bitmap pixels, so the stroke
        // lands on the same photo pixels at any zoom or pan. Example: with bmpScale 2, no zoom and
        // the image offset by 0, 600, a touch at 100, 700 maps to 200, 200.
        float[] points = new float[2];
        //获取当前触摸点坐标数组
        points[0] = x;
        points[1] = y;
        //建立一个逆向的显示矩阵
        Matrix inverseMatrix = new Matrix();
        //取逆矩阵，赋予inverseMatrix
        bitmapMatrix.invert(inverseMatrix);
        //将逆矩阵应用在触摸点坐标，结果写回points
        inverseMatrix.mapPoints(points);
        //获取一个新的触点坐标
        float mappedX = points[0];
        float mappedY = points[1];
        //非常基础的取差操作 ，获得触点坐标与旧坐标之间的距离
        float dx = Math.abs(mappedX - mLastX);
        float dy = Math.abs(mappedY - mLastY);

        // Smooths the line: the previous point is the control point and the curve ends halfway to
        // the new point, so consecutive curves join at midpoints. Example: last 10, 10 and new 20,
        // 30 end the curve at 15, 20; endStroke adds the last straight piece.
        strokePath.quadTo(mLastX, mLastY, (mappedX + mLastX) / 2.0F, (mappedY + mLastY) / 2.0F);
        // Width is in bitmap pixels so it looks penSize wide on screen: penSize 15, bmpScale 2 and
        // zoom 3 give 10 bitmap pixels, which the display scale of 3/2 shows as 15.
        previewPaint.setStrokeWidth(penSize * bmpScale / scale);
        maskPaint.setStrokeWidth(previewPaint.getStrokeWidth());
        // The preview layer is wiped and the whole path is redrawn on each move; maskCanvas
        // receives the finished path once, in endStroke.
        clearPreviewLayer();

        if (canShow) {
            //描画操作
            previewCanvas.drawPath(strokePath, previewPaint);
        }
        //将点的坐标固定为新的坐标
        mLastX = mappedX;
        mLastY = mappedY;
        // Kept in view coordinates because the cursor is drawn on the view canvas, not through
        // bitmapMatrix.
        mTouchX = x;
        mTouchY = y;
        invalidate();
    }

    /**
     * Resets the path first, so a path left by a stroke that never ended is dropped, then starts
     * it at the mapped touch point.
     */
    public void startStroke(float x, float y) {

        float[] points = new float[2];
        //获取当前触摸点坐标数组
        points[0] = x;
        points[1] = y;
        //建立一个逆向的显示矩阵
        Matrix inverseMatrix = new Matrix();
        //取逆矩阵，赋予inverseMatrix
        bitmapMatrix.invert(inverseMatrix);
        //将逆矩阵应用在触摸点坐标，结果写回points
        inverseMatrix.mapPoints(points);
        //获取一个新的触点坐标
        float mappedX = points[0];
        float mappedY = points[1];
        //清空描画路径
        strokePath.reset();
        //将路径绘制到当前的触点坐标
        strokePath.moveTo(mappedX, mappedY);
        Logger2.log("test","penSize = "+penSize+"bmpScale = "+bmpScale+"Stroke width = "+penSize * bmpScale);
        // Recomputed at each step because scale can change between strokes.
        previewPaint.setStrokeWidth(penSize * bmpScale / scale);
        maskPaint.setStrokeWidth(previewPaint.getStrokeWidth());
        if (canShow) {
            //描画操作
            previewCanvas.drawPath(strokePath, previewPaint);
            //描画蒙版操作
            maskCanvas.drawPath(strokePath, maskPaint);

        }

        //将线的起始坐标设置为当前触点坐标
        mLastX = mappedX;
        mLastY = mappedY;

        mTouchX = x;
        mTouchY = y;
        invalidate();
    }

    /**
     * Commits the stroke: the full path, ending at the last recorded point, is drawn once onto
     * maskCanvas, the listener receives maskBitmap, and the path and preview layer are cleared for
     * the next stroke.
     */
    public void endStroke(float x, float y) {

        //固定路径尾点为起始点
        strokePath.lineTo(mLastX, mLastY);

        Logger2.log("test",
                "penSize = " + penSize
                + "bmpScale = " + bmpScale
                + "penSize * bmpScale = " + penSize * scale
                + "penSize / bmpScale = " + penSize / bmpScale);
        previewPaint.setStrokeWidth(penSize * bmpScale / scale);
        maskPaint.setStrokeWidth(previewPaint.getStrokeWidth());
        if (canShow) {
            previewCanvas.drawPath(strokePath, previewPaint);
            maskCanvas.drawPath(strokePath, maskPaint);
        }

        // maskListener is null while setOperateEnable(false) is in effect, so no update goes out
        // then.
        if (maskListener != null) {
            //触发监听数据更新
            maskListener.onMaskUpdated(maskBitmap);
        }

        // path置为空，准备下一次
        strokePath.reset();
        //清空预览层
        clearPreviewLayer();
    }

    public void getDoubleDownPoint() {
        // This drops the stroke in progress without notifying the listener; only its start point
        // is on maskCanvas.
        strokePath.reset();
        clearPreviewLayer();
        invalidate();
    }

    /**
     * Zoom relative to the initial fit; it is 1 after onSizeChanged, zoom multiplies it and onDraw
     * pulls it back toward 1 to 50.
     */
    public float getScale() {
        return scale;
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    /**
     * 设置轴心点
     *
     * @param cx x
     * @param cy y
     */
    public void setPivot(float cx, float cy) {
        // View coordinates, used only as the centre of onDraw's zoom limiting.
        this.mCenterX = cx;
        this.mCenterY = cy;
    }

    /**
     * Drops the stroke in progress and wipes both layers; the mask is refilled with maskBgColor
     * and no listener is told.
     */
    public void resetAll() {
        strokePath.reset();
        clearPreviewLayer();
        clearMask();
    }

    /**
     * 当前缩放倍数
     * parm1，x轴中心点,parm2，y轴中心点 ,parm3，拉伸倍数（x、y轴共用）
     */
    public void zoom(float px, float py, float sx, float sy) {
        // Only sx is used, so zooming is always uniform; it is multiplied into scale and
        // post-applied around px, py. Example: scale 1.5 and sx 2 give 3. Unlike pan, this does
        // not invalidate.
        float scaleRatioX = sx / 1.0f;
        // 记录下放大或者缩小的比例
        this.scale *= scaleRatioX;
        bitmapMatrix.postScale(scaleRatioX, scaleRatioX, px, py);
        previewMatrix.postScale(scaleRatioX, scaleRatioX, px, py);
        maskMatrix.postScale(scaleRatioX, scaleRatioX, px, py);
    }

    public void setReserved(boolean reserved) {
    }

    /**
     * 当前平移距离
     * parm1，x轴移动 ,parm2，y轴移动
     */
    public void pan(float dx, float dy) {
        // Post-applied in view pixels, so the image moves by exactly dx, dy on screen at any zoom.
        bitmapMatrix.postTranslate(dx, dy);
        previewMatrix.postTranslate(dx, dy);
        maskMatrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            return;

        // if the bitmap is not available, will do nothing
        if (!BitmapUtils.isAvailable(sourceBitmap))
            return;
        // if the display rect has not been initialized, will do nothing
        if (this.displayRect == null)
            return;

        // draw the display bitmap
        canvas.drawBitmap(sourceBitmap, bitmapMatrix, bitmapPaint);

        // The preview layer holds bitmap coordinates, so it is drawn with the same matrix as the
        // photo.
        canvas.drawBitmap(maskBitmapCopy, bitmapMatrix, bitmapPaint);
        touchListener.setDisplayMatrix(bitmapMatrix);
        mappedRect.setEmpty();
        // Gives where the image sits on screen now; the steps below compare it with the view size.
        previewMatrix.mapRect(mappedRect, displayRect);
        touchListener.setBorderRect(mappedRect);
        if (hideCursor) {
            return;
        }
        // Cursor paints are created on the first frame that draws a cursor.
        if (mBorderPaint == null) {
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStrokeWidth(2);
        }
        if (mCenterPaint == null) {
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setStyle(Paint.Style.FILL);
            mCenterPaint.setColor(0x7FFF7F00);
            mCenterPaint.setAntiAlias(true);
        }

        if (touchActive && canShow) {

            // Drawn in view pixels, so the circle matches the on-screen stroke width.
            canvas.drawCircle(mTouchX, mTouchY, penSize / 2, mCenterPaint);
            canvas.drawCircle(mTouchX, mTouchY, penSize / 2, mBorderPaint);
        }

        //中心点样式：光标固定在view中心
        if (centerCursor && canShow) {
            // Overwrites mTouchX/Y, which point at the view centre until the next stroke call sets
            // them.
            mTouchX = getWidth() / 2;
            mTouchY = getHeight() / 2;
            canvas.drawCircle(mTouchX, mTouchY, penSize / 2, mCenterPaint);
            canvas.drawCircle(mTouchX, mTouchY, penSize / 2, mBorderPaint);
        }
        //未放大时，逐步将位图移回view中心
        if (((Math.abs((mappedRect.left + mappedRect.right) / 2 - mViewWidth / 2) > 1)
            || (Math.abs((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) > 1)) && scale <= 1.f) {
            // At zoom 1 or less, while the image centre is over 1 pixel off the view centre on
            // either axis, a tenth of the offset goes per frame and invalidate asks for another
            // frame. Example: an offset of 100 becomes 90, then 81, until it is at most 1.
            bitmapMatrix.postTranslate(-((mappedRect.left + mappedRect.right) / 2 - mViewWidth / 2) / 10,
                                       -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
            previewMatrix.postTranslate(-((mappedRect.left + mappedRect.right) / 2 - mViewWidth / 2) / 10,
                                        -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
            maskMatrix.postTranslate(-((mappedRect.left + mappedRect.right) / 2 - mViewWidth / 2) / 10,
                                     -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
            invalidate();
        } else {
            // Zoomed in, wider than the view but shorter: a gap at the left or right edge closes
            // by a tenth per frame while the image eases to vertical centre.
            if (scale > 1.f && (mappedRect.right - mappedRect.left > mViewWidth) && (mappedRect.bottom - mappedRect.top < mViewHeight)) {
                if (mappedRect.left > 0) {

                    bitmapMatrix.postTranslate(-mappedRect.left / 10, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                    previewMatrix.postTranslate(-mappedRect.left / 10, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                    invalidate();
                } else {
                    if (mappedRect.right < mViewWidth) {
                        bitmapMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        previewMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        maskMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        invalidate();
                    } else {
                        bitmapMatrix.postTranslate(0, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        previewMatrix.postTranslate(0, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        maskMatrix.postTranslate(0, -((mappedRect.top + mappedRect.bottom) / 2 - mViewHeight / 2) / 10);
                        invalidate();
                    }
                }
            } else if (scale > 1.f && (mappedRect.right - mappedRect.left < mViewWidth) && (mappedRect.bottom - mappedRect.top > mViewHeight)) {
                // Zoomed in, taller than the view but narrower: the image eases to horizontal
                // centre while a gap at the top or bottom closes by a tenth per frame.
                if (mappedRect.top > 0) {
                    bitmapMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                               -mappedRect.top / 10);
                    previewMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                                -mappedRect.top / 10);
                    maskMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                             -mappedRect.top / 10);
                    invalidate();
                } else if (mappedRect.bottom < mViewHeight) {
                    bitmapMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                               -(mappedRect.bottom - mViewHeight) / 10);
                    previewMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                                -(mappedRect.bottom - mViewHeight) / 10);
                    maskMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10,
                                             -(mappedRect.bottom - mViewHeight) / 10);
                    invalidate();
                } else {
                    bitmapMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10, 0);
                    previewMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10, 0);
                    maskMatrix.postTranslate(-((mappedRect.right + mappedRect.left) / 2 - mViewWidth / 2) / 10, 0);
                    invalidate();
                }
            } else if (scale > 1.f && (mappedRect.right - mappedRect.left > mViewWidth) && (mappedRect.bottom - mappedRect.top > mViewHeight)) {
                //如果顶行大于view顶
                if (mappedRect.top > 0) {
                    // Larger than the view on both axes: each edge that has moved inside the view
                    // is pulled out by a tenth of the gap. When zoomed in but not larger than the
                    // view on either axis, no branch moves the image.
                    bitmapMatrix.postTranslate(0, -mappedRect.top / 10);
                    previewMatrix.postTranslate(0, -mappedRect.top / 10);
                    maskMatrix.postTranslate(0, -mappedRect.top / 10);
                    invalidate();
                }
                //底行小于view底
                if (mappedRect.bottom < mViewHeight) {
                    bitmapMatrix.postTranslate(0, (mViewHeight - mappedRect.bottom) / 10);
                    previewMatrix.postTranslate(0, (mViewHeight - mappedRect.bottom) / 10);
                    maskMatrix.postTranslate(0, (mViewHeight - mappedRect.bottom) / 10);
                    invalidate();
                }
                //如果位图左行大于view左线
                if (mappedRect.left > 0) {
                    bitmapMatrix.postTranslate(-mappedRect.left / 10, 0);
                    previewMatrix.postTranslate(-mappedRect.left / 10, 0);
                    maskMatrix.postTranslate(-mappedRect.left / 10, 0);
                    invalidate();
                }
                //如果位图右行小于view右线
                if (mappedRect.right < mViewWidth) {
                    bitmapMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, 0);
                    previewMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, 0);
                    maskMatrix.postTranslate((mViewWidth - mappedRect.right) / 10, 0);
                    invalidate();
                }
            }
        }
        //如果放大倍数小于1
        if (scale - 1 < -0.001F) {
            //缩小倍数
            float zoomValue = (float) Math.sqrt((Math.sqrt(Math.sqrt(1 / scale))));
            //当前倍数，缩小后的倍数
            scale = scale * zoomValue;
            //当前中心点，缩小倍数
            bitmapMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            // Below 0.999 the zoom grows each frame by the eighth root of 1/scale around the
            // pivot: scale 0.5 gives a factor near 1.09 and scale near 0.545, with steps shrinking
            // as it nears 1.
            previewMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            maskMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            invalidate();
        } else if (scale - 50 > 0.001F) {
            // Above 50.001 it shrinks by the fourth root of 50/scale: scale 80 gives a factor near
            // 0.889 and a new scale near 71.1.
            float zoomValue = (float) Math.sqrt((Math.sqrt(50 / scale)));
            scale = scale * zoomValue;
            bitmapMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            previewMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            maskMatrix.postScale(zoomValue, zoomValue, mCenterX, mCenterY);
            invalidate();
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(sourceBitmap)) {
            return;
        }
        // Runs only the first time a bitmap is present; a bitmap set after the first layout is not
        // shown until a later size change.
        if (!this.initialized) {
            this.mViewWidth = w;
            this.mViewHeight = h;
            // Bitmap pixels per view pixel at the fit that shows the whole bitmap. Example: view
            // 1080 by 1920 and bitmap 3000 by 2000 give about 2.78, a scaled size of 1080 by 720
            // and a displayRect of 0, 600, 1080, 1320.
            this.bmpScale = computeBitmapScale(w, h, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Logger2.log("beauty", "bmpScale = " + bmpScale);
            bitmapMatrix.setScale(1.f / bmpScale, 1.f / bmpScale);
            // Uses the size cached by setBitmap; the int casts and the halved gaps below truncate
            // to whole pixels.
            mBitmapScaleWidth = (int) (mBitmapWidth / bmpScale);
            mBitmapScaleHeight = (int) (mBitmapHeight / bmpScale);
            Logger2.log("beauty", "mBitmapWidth =  " + mBitmapWidth + "mBitmapScaleWidth = " + mBitmapScaleWidth);
            displayRect = new RectF((mViewWidth - mBitmapScaleWidth) / 2,
                                                 (mViewHeight - mBitmapScaleHeight) / 2,
                                                 mBitmapScaleWidth + (mViewWidth - mBitmapScaleWidth) / 2,
                                                 mBitmapScaleHeight + (mViewHeight - mBitmapScaleHeight) / 2);
            // move the bitmap to the screen center
            bitmapMatrix.postTranslate((mViewWidth - mBitmapScaleWidth) / 2,
                                       (mViewHeight - mBitmapScaleHeight) / 2);
            // previewMatrix gets no offset because displayRect already includes it.
            maskMatrix.postTranslate((mViewWidth - mBitmapScaleWidth) / 2,
                                     (mViewHeight - mBitmapScaleHeight) / 2);
            try {
                // Both layers are full bitmap size so strokes keep the photo's resolution; on
                // OutOfMemoryError both are retried as RGB_565, 2 bytes per pixel instead of 4 and
                // without an alpha channel.
                maskBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight,
                                                 Bitmap.Config.ARGB_8888);
                maskBitmapCopy = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight,
                                                     Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Logger2.log(
                        "RemoveBlackEyesView",
                        "failed to create mask bitmap with config ARGB_8888, trying to recreate mask bitmap with config RGB_565...");
                maskBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight,
                                                 Bitmap.Config.RGB_565);
                maskBitmapCopy = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight,
                                                     Bitmap.Config.RGB_565);
            }
            this.maskCanvas = new Canvas(maskBitmap);
            this.previewCanvas = new Canvas(maskBitmapCopy);
            maskCanvas.drawColor(maskBgColor);
            //当前放大倍数
            scale = 1;
            // scale starts at 1, the untouched fit, which onDraw's limits are measured against.
            initialized = true;
        }

    }

    public void setBitmap(Bitmap bitmap) {
        // An invalid bitmap is ignored and the previous one stays.
        if (BitmapUtil.isValid(bitmap) == true) {
            sourceBitmap = bitmap;
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
        }
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    /**
     * Takes effect at the next clearMask or resetAll; the current mask is not repainted.
     */
    public void setMaskBgColor(int color) {
        maskBgColor = color;
    }

    public void setMaskPathColor(int color) {
        maskPaintColor = color;
        // The committed mask gets the new color, while a stroke in progress keeps the fixed
        // preview color.
        maskPaint.setColor(color);
    }

    public void setOnRemoveBlackEyesListener(OnMaskUpdateListener listener) {

        // Passing null stops updates but keeps the saved listener for setOperateEnable(true).
        this.maskListener = listener;
        if (listener != null) {
            savedMaskListener = listener;
        }
    }

    public void setOperateEnable(boolean enable) {
        // Disabling detaches the listener and the touch listener's zoom; enabling restores the
        // last saved listener.
        setOnRemoveBlackEyesListener(enable ? this.savedMaskListener : null);
        setZoomEnable(enable);
    }

    public void setZoomEnable(boolean enable) {
        if (touchListener != null) {
            // Forwards to the touch listener; the view's own canShow field is separate.
            touchListener.setCanShow(enable);
        }
    }

    private float computeBitmapScale(int viewWidth, int viewHeight, int bmpWidth, int bmpHeight) {
        float viewRatio = (float) viewWidth / viewHeight;
        float bmpRatio = (float) bmpWidth / bmpHeight;
        // Takes the larger of the width and height ratios, so the bitmap fits inside the view on
        // both axes; equal aspect ratios take the height ratio, which then equals the width ratio.
        return viewRatio < bmpRatio ? (bmpWidth) / (float) viewWidth : bmpHeight
                / (float) viewHeight;
    }

    /**
     * 蒙版更新监听器
     *
     */
    public interface OnMaskUpdateListener {
        /**
         * Receives maskBitmap itself, which later strokes keep drawing into.
         */
        void onMaskUpdated(Bitmap bitmap);
    }
}
