/*
 * Shows a photo with a transparent overlay bitmap of the same pixel size on top, and lets touches
 * add, drag and remove small translucent circles inside an enlarged face area. Circle squares are
 * stored in bitmap coordinates: each touch method inverts baseMatrix to map screen points into the
 * bitmap, and the overlay is rebuilt by clearCanvas followed by drawCircles. startDrag, dragRect
 * and endTouch share touchX/touchY, selectedIndex and dragging, so they work as one
 * press-move-release sequence. A BeautyFileViewListener handles touches and receives the image
 * matrix and on-screen image bounds on each onDraw.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.view.MultiFaceBaseView;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 美肤页面touch效果
 */


public class BeautyFileView extends MultiFaceBaseView {


    public boolean touchEnabled = false;
    /**
     * Overlay holding the circles; it has bitmap2's width and height and is drawn with the same
     * matrix, so circles stay aligned with the photo.
     */
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Radius in pixels, applied in bitmap coordinates both for drawing and for the hit squares.
     */
    public float circleRadius = DensityUtils.dpToPx(7.0F);
    /**
     * Index in circleRects of the circle grabbed by startDrag, or -1 when none is held; endTouch
     * always resets it.
     */
    private int selectedIndex = -1;
    private boolean initialized;
    private Paint borderPaint;
    private Paint fillPaint;
    /**
     * Last accepted touch point in bitmap coordinates, used by dragRect to ignore moves smaller
     * than 4 units.
     */
    private float touchX, touchY;
    private RectF bitmapRect;
    private int scaledBitmapWidth;
    private int scaledBitmapHeight;
    private int bitmapHeight2;
    private int bitmapWidth2;
    private int viewHeight2;
    private int viewWidth2;
    private float scale2;
    private BeautyFileViewListener touchListener;
    private final RectF tempRect = new RectF();
    /**
     * Each entry is a square of side 2 * circleRadius centred on one circle, in bitmap
     * coordinates.
     */
    private List<RectF> circleRects = new ArrayList<>();
    /**
     * Set once a drag moves or removes a held circle, so the following endTouch neither adds nor
     * removes one.
     */
    private boolean dragging = false;
    private boolean faceEnable = false;
    private boolean canShow = true;
    private boolean showRects = false;
    public Bitmap bitmap2;
    private float bitmapScale2;
    private float rawX, rawY;
    /**
     * Face area in bitmap coordinates; after setFaceRectF it is the caller's own RectF object,
     * enlarged in place.
     */
    private RectF faceRect = new RectF();

    public BeautyFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (this.isInEditMode()) {
            return;
        }
        initialized = false;
        touchListener = new BeautyFileViewListener(context, this);
        setOnTouchListener(touchListener);
        setFocusable(true);
        // The view and its overlay are rendered through a software layer rather than a hardware
        // one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    //  设置是否允许图片点击缩放操作
    private void setZoomEnable(boolean enable) {
        if (touchListener != null) {
            touchListener.setCanShow(enable);
        }
    }


    // 画圆
    public void drawCircles() {

        // Both paints are created lazily on the first redraw and reused afterwards.
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);//设置空心
            borderPaint.setColor(Color.parseColor("#ffffff"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(1);
        }
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#4cffffff"));
            fillPaint.setAntiAlias(true);
        }
        if (drawCanvas != null) {
            for (RectF r : circleRects) {
                // The circle is drawn at the square's centre, so only the centre of each stored
                // square matters here.
                float[] pts = new float[]{(r.right + r.left) / 2, (r.bottom + r.top) / 2};
                drawCanvas.drawCircle(pts[0], pts[1], circleRadius, fillPaint);
                drawCanvas.drawCircle(pts[0], pts[1], circleRadius, borderPaint);
            }
        }


    }

    // 拖动圆
    public void dragRect(float x, float y) {
        float[] pts = {x, y};
        Matrix invertMatrix = new Matrix();
        baseMatrix.invert(invertMatrix);
        invertMatrix.mapPoints(pts);

        float mappedX = pts[0];
        float mappedY = pts[1];
        // Movement is measured in bitmap units; moving from (100,100) to (102,103) is ignored,
        // while (104,100) is accepted because dx reaches 4.
        float dx = Math.abs(mappedX - touchX);
        float dy = Math.abs(mappedY - touchY);
        if (dx >= 4 || dy >= 4) {
            touchX = mappedX;
            touchY = mappedY;
            rawX = x;
            rawY = y;
            // 判断是否在面内
            boolean isIn = isInFaceRect(x, y, true);
            if (selectedIndex != -1) {
                if (!isIn) {
                    // 在面外了
                    circleRects.remove(selectedIndex);
                    selectedIndex = -1;
                } else {
                    // The square's top-left goes to the touch point minus the radius, truncated to
                    // whole units, which recentres the circle under the finger.
                    circleRects.get(selectedIndex).offsetTo((int) (touchX - circleRadius), (int) (touchY - circleRadius));
                }
                dragging = true;
                clearCanvas();
                drawCircles();
            } else {
                dragging = false;
            }

        }
        invalidate();

    }


    // 开始拖动
    public void startDrag(float screenX, float screenY) {
        dragging = false;
        float[] pts = {screenX, screenY};
        Matrix invertMatrix = new Matrix();
        baseMatrix.invert(invertMatrix);
        // screen to bitmap matrix
        invertMatrix.mapPoints(pts);
        touchX = pts[0];
        touchY = pts[1];
        rawX = screenX;
        rawY = screenY;
        invalidate();
        // findRectIndex maps the screen point itself, so the raw coordinates are passed here.
        selectedIndex = findRectIndex(screenX, screenY);
    }


    // 用户手指抬起
    public void endTouch(float screenX, float screenY) {
        float[] pts = new float[]{screenX, screenY};
        Matrix invertMatrix = new Matrix();
        baseMatrix.invert(invertMatrix);
        invertMatrix.mapPoints(pts);

        // A press that never dragged a circle counts as a tap: inside the face area it adds a
        // circle on empty space or removes the tapped one.
        if (!dragging) {
            //点击了已有的圆
            int index = findRectIndex(screenX, screenY);
            //处于人脸范围内，根据当前的选中索引 判断 增加/删除 圆
            if (isInFaceRect(screenX, screenY, true)) {
                //未点击到圆 且没有圆处于选中状态，则增加
                if (index == -1) {
                    if (selectedIndex == -1) {
                        // The new square is centred on the tap in bitmap coordinates, with each
                        // edge truncated to whole units.
                        RectF r = new RectF((int) (pts[0] - circleRadius), (int) (pts[1] - circleRadius), (int) (pts[0] + circleRadius), (int) (pts[1] + circleRadius));
                        circleRects.add(r);
                    }
                } else if (index != 1001) {//点击到圆 且索引不为1001 则删除
                    circleRects.remove(index);
                }
            }
        }
        // The selection ends with every touch, and the overlay is redrawn to match circleRects.
        selectedIndex = -1;
        clearCanvas();
        drawCircles();
        invalidate();
    }

    // 返回指定位置的圆在ArrayList中的索引,如果没有找到，则返回-1
    public int findRectIndex(float screenX, float screenY) {
        float[] pts = new float[2];
        float[] points = new float[2];
        pts[0] = screenX;
        pts[1] = screenY;
        Matrix invertMatrix = new Matrix();
        baseMatrix.invert(invertMatrix);
        invertMatrix.mapPoints(points, pts);

        // Edges count as inside, and when squares overlap the earliest one in the list is
        // returned.
        for (int i = 0; i < circleRects.size(); i++) {
            RectF r = circleRects.get(i);
            if (points[0] >= r.left && points[0] <= r.right && points[1] >= r.top && points[1] <= r.bottom) {
                return i;
            }
        }

        return -1;
    }

    //判断是否在face rect内，改坐标系画布上的（true）还是 屏幕上的（false）
    public boolean isInFaceRect(float screenX, float screenY, boolean onBitmap) {
        float[] pts = new float[2];
        float[] points = new float[2];

        pts[0] = screenX;
        pts[1] = screenY;

        points[0] = screenX;
        points[1] = screenY;

        if (onBitmap) {
            Matrix invertMatrix = new Matrix();
            baseMatrix.invert(invertMatrix);
            invertMatrix.mapPoints(points, pts);
        }
        // With onBitmap false the point is compared unmapped, so it must already be in faceRect's
        // coordinate space; a null faceRect gives false.
        return faceRect != null && points[0] >= faceRect.left && points[0] <= faceRect.right && points[1] >= faceRect.top && points[1] <= faceRect.bottom;
    }

    public void setFaceEnable(boolean isFaceEnable) {
        this.faceEnable = isFaceEnable;
    }

    /**
     * Multiplies the zoom by fromScale around the pivot, then undoes the step if the x scale would
     * fall below half of getFitScale(); e.g. fit scale 0.5 and x scale 0.3 with fromScale 0.8
     * gives 0.24 / 0.5 = 0.48, so the step is reverted.
     */
    public void scaleAt(float fromx, float fromy, float fromScale, float toScale) {
        float s = fromScale;
        scale2 *= s;
        baseMatrix.postScale(s, s, fromx, fromy);
        targetMatrix.postScale(s, s, fromx, fromy);
        float[] matrix = new float[9];
        baseMatrix.getValues(matrix);
        if (matrix[Matrix.MSCALE_X] / getFitScale() < 0.5) {
            scale2 *= 1 / s;
            baseMatrix.postScale(1 / s, 1 / s, fromx, fromy);
            targetMatrix.postScale(1 / s, 1 / s, fromx, fromy);
        }
    }


    /**
     * An invalid bitmap is ignored; a valid one becomes bitmap2 and is passed with the copy flag
     * to setBitmapAndInvalidate.
     */
    public void loadBitmap(Bitmap bmp, boolean copy) {
        if (BitmapUtil.isValid(bmp)) {
            bitmap2 = bmp;
            bitmapWidth2 = bitmap2.getWidth();
            bitmapHeight2 = bitmap2.getHeight();
            setBitmapAndInvalidate(bitmap2, copy);
        }
    }

    public void translateBy(float offsetX, float offsetY) {
        baseMatrix.postTranslate(offsetX, offsetY);
        targetMatrix.postTranslate(offsetX, offsetY);
        invalidate();
    }


    /**
     * Returns the live list, so callers that change it change the circles the next redraw paints.
     */
    public List<RectF> getCircleRectList() {
        return circleRects;
    }

    @Override
    public float getScale() {
        return scale2;
    }

    public Matrix getScaleMatrix() {
        return targetMatrix;
    }

    @Override
    public void drawFrame(Canvas canvas, boolean doDraw) {
        // While animating, animMatrix starts from animStartMatrix and gets scale, translation and
        // rotation in proportion to elapsed milliseconds; past animationTime the state is reset
        // and baseMatrix is used.
        if (isAnimating) {
            animMatrix.set(animStartMatrix);
            long time = System.currentTimeMillis() - animStartTime;
            if (time > animationTime) {
                resetState();
                if (doDraw) {
                    canvas.drawBitmap(bitmap2, baseMatrix, paint);
                    canvas.drawBitmap(drawBitmap, baseMatrix, paint);
                }
            } else {
                if (scaleSpeed != 1) {
                    // This local value shadows the scale2 field, so animation frames leave the
                    // stored zoom unchanged.
                    float scale2 = time * scaleSpeed + 1;
                    animMatrix.postScale(scale2, scale2, center.x, center.y);
                }
                float dx = motionSpeedX * time;
                float dy = motionSpeedY * time;

                animMatrix.postTranslate(dx, dy);
                if (rotateSpeed != 0) {
                    animMatrix.postRotate(time * rotateSpeed, center.x + dx, center.y
                            + dy);
                }

                if (doDraw) {
                    canvas.drawBitmap(bitmap2, animMatrix, paint);
                    canvas.drawBitmap(drawBitmap, animMatrix, paint);
                }
                // Requests another frame so the animation keeps advancing until animationTime has
                // passed.
                invalidate();
            }
        } else {
            if (doDraw) {
                canvas.drawBitmap(bitmap2, baseMatrix, paint);
                canvas.drawBitmap(drawBitmap, baseMatrix, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If layout ran before a bitmap was loaded, initialization is retried here with the
        // current size.
        if (!initialized) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        super.onDraw(canvas);
        if (this.isInEditMode()) {
            return;
        }
        if (!BitmapUtil.isValid(bitmap2)) {
            return;
        }
        // Returns early when baseMatrix is null, because reading its values then throws.
        try {
            float[] values = new float[9];
            baseMatrix.getValues(values);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        touchListener.setImageMatrix(baseMatrix);
        tempRect.setEmpty();
        // Maps the whole bitmap into screen space so the listener gets the image's current
        // on-screen bounds.
        baseMatrix.mapRect(tempRect, bitmapRect);
        touchListener.setBorderRect(tempRect);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.isInEditMode()) {
            return;
        }
        // Runs only once and only with a valid bitmap; later size changes keep the first overlay
        // and scale.
        if (!initialized && BitmapUtil.isValid(bitmap2)) {
            viewWidth2 = w;
            viewHeight2 = h;
            // For a 1000x2000 view and a 3000x3000 bitmap this gives 3.0, so scaledBitmapWidth
            // becomes 1000.
            bitmapScale2 = computeFitScale(w, h, bitmap2.getWidth(), bitmap2.getHeight());
            Logger2.debug("beauty", "bmpScale = " + bitmapScale2);
            scaledBitmapWidth = (int) (bitmapWidth2 / bitmapScale2);
            scaledBitmapHeight = (int) (bitmapHeight2 / bitmapScale2);
            Logger2.debug("beauty", "mBitmapWidth =  " + bitmapWidth2 + "mBitmapScaleWidth = " + scaledBitmapWidth);
            bitmapRect = new RectF(0, 0, bitmapWidth2, bitmapHeight2);
            // The overlay has the bitmap's pixel size, not the view's, because circles are stored
            // in bitmap coordinates.
            drawBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
            drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            this.scale2 = 1;
            initialized = true;
        }
    }


    public void setBitmap(Bitmap bitmap) {
        if (null == bitmap)
            return;
        bitmap2 = bitmap;
        bitmapWidth2 = bitmap2.getWidth();
        bitmapHeight2 = bitmap2.getHeight();
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    //设置圆所在的list 并更新界面
    public void setCircleRectList(List<RectF> rectList) {
        // A null or empty list leaves the current circles unchanged rather than clearing them.
        if (rectList == null || rectList.size() == 0)
            return;
        circleRects.clear();
        for (RectF r : rectList) {
            float[] pts = new float[]{(r.right + r.left) / 2, (r.bottom + r.top) / 2};
            // Entries whose centre lies outside the face area are dropped, and the rest are
            // rebuilt as squares of the current radius.
            if (!isInFaceRect(pts[0], pts[1], false)) {
                continue;
            }
            RectF circleRect = new RectF((int) (pts[0] - circleRadius), (int) (pts[1] - circleRadius), (int) (pts[0] + circleRadius), (int) (pts[1] + circleRadius));
            circleRects.add(circleRect);
        }
        clearCanvas();
        drawCircles();
        invalidate();
    }

    public void setDebugMode(boolean isDebugMode) {
    }

    /**
     * Enlarges the area in place to 1.5 times its width and 2.2 times its height around the same
     * centre; a 100x100 rect at (0,0) becomes left -25, right 125, top -60, bottom 160.
     */
    public void setFaceRectF(RectF faceRectF) {
        faceRect = faceRectF;
        float width = faceRect.width();
        float height = faceRect.height();
        float left = faceRect.left;
        float top = faceRect.top;
        float offsetWidth = width * 1.5f - width;
        float offsetHeight = height * 2.2f - height;

        faceRect.left = left - offsetWidth / 2;
        faceRect.right = faceRect.right + offsetWidth / 2;
        faceRect.top = top - offsetHeight / 2;
        faceRect.bottom = faceRect.bottom + offsetHeight / 2;
    }

    public void setOperateEnable(boolean operateEnable) {
        setZoomEnable(operateEnable);
    }

    @Override
    public void onScaleUpdated(float scale) {
        scale2 *= scale;
    }

    public void setShowRects(boolean showRects) {
        this.showRects = showRects;
        invalidate();
    }

    /**
     * Returns bitmap pixels per view pixel along the axis that limits fitting: if the view is
     * relatively narrower than the bitmap, widths are compared, otherwise heights.
     */
    private float computeFitScale(int imageWidth, int imageHeight, int bitmapWidth,
                                  int bitmapHeight) {
        if (imageWidth / (float) imageHeight < bitmapWidth / (float) bitmapHeight) {
            return bitmapWidth / (float) imageWidth;
        } else {
            return bitmapHeight / (float) imageHeight;
        }
    }


    public void clearCanvas() {
        if (drawCanvas != null) {
            Paint paint = new Paint();
            // CLEAR mode makes every overlay pixel transparent, so drawCircles starts from an
            // empty layer.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawCanvas.drawPaint(paint);
        }
    }
}
