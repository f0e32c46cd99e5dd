/*
 * Draws the current color item as a filled shape and, when scaling is enabled, lets the user pan,
 * pinch and double-tap zoom it through one shared Matrix. Size changes and setScaleAble recompute
 * contentRect, which is either the whole view or the largest centered 9:16 box, and re-apply the
 * item's solid color or linear gradient to the on-screen paint. Touches feed a GestureDetector and
 * a ScaleGestureDetector, then move the matrix and clamp it with fixTranslation or
 * limitTranslation. ZoomAnimator steps the scale toward a target while the zooming flag blocks
 * other zooms. renderToBitmap paints an outWidth by outHeight bitmap through the same drawShape
 * and shader logic.
 */
package com.renvozo.album2.purecolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PureColorPreview extends View {
    /**
     * Starts as an item whose colors are all 0, so until setPureColorItem the shape paints with
     * color 0, which is transparent.
     */
    @NonNull
    protected PureColorItem pureColorItem = new PureColorItem();
    private Paint basePaint;
    private Paint shapePaint;
    /**
     * When false, onDraw skips drawShape, but the matrix is still concatenated.
     */
    private boolean needCustomDraw = true;
    /**
     * Shape area in unzoomed view coordinates; getMatrixRectF maps a copy of it through the matrix
     * to screen positions.
     */
    protected RectF contentRect = new RectF();
    /**
     * Output size used only by renderToBitmap; both values must be positive before rendering,
     * because Bitmap.createBitmap rejects zero sizes.
     */
    private int outWidth;
    private int outHeight;
    private RectF outRect;
    @Nullable
    private Bitmap veins;
    /**
     * Off by default; touches then go to View's own handling and onDraw does not apply the matrix.
     */
    private boolean scaleAble = false;

    /**
     * Created by initGestures, so it stays null until setScaleAble(true); getScale and
     * getMatrixRectF need that call first.
     */
    private Matrix matrix;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean horizontalDrag;
    private boolean verticalDrag;
    private boolean gestureInitialized = false;

    private float lastTouchX;
    private float lastTouchY;
    private int touchSlop;
    private boolean dragStarted;
    /**
     * Pointer count of the previous event. A change resets the drag anchor so that adding or
     * lifting a finger does not make the content jump.
     */
    private int lastPointerCount;
    /**
     * True while a double-tap ZoomAnimator runs; pinches and further double taps are ignored until
     * it clears.
     */
    private boolean zooming;
    /**
     * View center set by updateContentRect, used as the pivot when a pinch drops below
     * zoomOutThreshold.
     */
    private float focusX;
    private float focusY;
    private final float minScale = 1.0f;
    private final float doubleTapScale = 2.0f;
    private final float maxScale = 4.0f;
    /**
     * A pinch that would bring the scale below 0.5 is not applied; instead it starts an animated
     * return to minScale.
     */
    private final float zoomOutThreshold = 0.5f;

    public PureColorPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PureColorPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    // 修正平移,确保图像不脱离黑边和屏幕
    private void fixTranslation() {
        // Called after each pinch step and animation frame. The edge rules only act on an axis
        // where the shape is at least as large as the view, closing any gap between a shape edge
        // and the view border.
        RectF rect = getMatrixRectF();// 获取相对原图的屏幕位置
        float deltaX = 0f; // 修正X坐标轴的位移
        float deltaY = 0f; // 修正Y坐标轴的位移
        int viewWidth = getWidth();// 获取控件可视宽高
        int viewHeight = getHeight();
        if (rect.width() >= viewWidth) {// 缩放后图像宽高大于控件宽高
            if (rect.left > 0)// 图像左边有黑边
                deltaX = -rect.left;// X坐标轴负移
            if (rect.right < viewWidth)// 图像右边有黑边
                deltaX = viewWidth - rect.right;// X坐标轴修正
        }
        if (rect.height() >= viewHeight) {// 缩放后图像宽高大于控件宽高
            if (rect.top > 0)// 图像上边有黑边
                deltaY = -rect.top;
            if (rect.bottom < viewHeight)// 图像下边有黑边
                deltaY = viewHeight - rect.bottom;
        }
        // The centering checks run last, so on a small axis they override the edge rules. Example:
        // view width 1080 and mapped rect 100..700 give deltaX = 540 - 700 + 300 = 140, moving the
        // rect to 240..840, which is centered.
        if (rect.width() < viewWidth) {// 缩放后图像宽度小于控件宽度
            deltaX = viewWidth / 2f - rect.right + rect.width() / 2f;// X坐标轴修正到屏幕中央
        }
        if (rect.height() < viewHeight) {// 缩放后图像高度小于控件高度
            deltaY = viewHeight / 2f - rect.bottom + rect.height() / 2f;// Y坐标轴修正到屏幕中央
        }
        matrix.postTranslate(deltaX, deltaY);// 平移
    }

    // 限定平移范围,确保图像不脱离屏幕
    private void limitTranslation() {
        // Unlike fixTranslation, this only clamps the axes flagged by the current drag and never
        // centers; onTouchEvent sets those flags just before calling it.
        RectF rect = getMatrixRectF();// 获取相对原图的屏幕位置
        float dx = 0f; // 当图像左边和右边不该出现黑边时，确定左右方向的平移距离
        float dy = 0f; // 当图像顶边和底边不该出现黑边时，确定上下方向的平移距离
        int width = getWidth(); // 获取控件可视宽高
        int height = getHeight();
        if (rect.top > 0 && verticalDrag) {// 图像上边有黑边
            dy = -rect.top;// Y坐标轴负移
        }
        if (rect.bottom < height && verticalDrag) // 图像下边有黑边
            dy = height - rect.bottom;// Y坐标轴修正
        if (rect.left > 0 && horizontalDrag) {// X轴修正，规则见上
            dx = -rect.left;
        }
        if (rect.right < width && horizontalDrag) {
            dx = width - rect.right;
        }
        matrix.postTranslate(dx, dy);// 平移
    }

    private void preparePaint() {
        // outRect and shapePaint are created on first use only. outRect is then resized to the
        // current output size on every call, so the gradient spans the bitmap rather than the
        // on-screen rect.
        if (this.outRect == null) {
            this.outRect = new RectF(0f, 0f, outWidth, outHeight);
            shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        outRect.set(0f, 0f, outWidth, outHeight);
        applyShader(shapePaint, outRect);
    }

    private void initGestures() {
        // The guard makes repeated setScaleAble(true) calls reuse the existing matrix and
        // detectors, so zoom and pan survive toggling.
        if (!gestureInitialized) {
            matrix = new Matrix();
            matrix.setScale(1f, 1f);
            gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double taps during an animation are swallowed. Otherwise any scale other
                    // than 1 animates back to 1, and a scale of exactly 1 animates to 2 around the
                    // tap point.
                    if (PureColorPreview.this.zooming) {
                        return true;
                    }
                    float x = e.getX();
                    float y = e.getY();
                    if (getScale() != 1f) {
                        animateScale(x, y, 1f);
                        zooming = true;
                    } else {
                        animateScale(x, y, doubleTapScale);
                        zooming = true;
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Single taps are reported as clicks, so click listeners still fire although
                    // this view consumes every touch.
                    performClick();
                    return true;
                }
            });
            gestureDetector.setIsLongpressEnabled(false);
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Returning false makes the detector drop a pinch that begins during a
                    // double-tap animation.
                    return !zooming;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (PureColorPreview.this.zooming) {
                        return false;
                    }
                    float scale = getScale();
                    float factor = detector.getScaleFactor();
                    // Example: scale 2 and factor 1.5 give 3, which is applied around the pinch
                    // focus. Scale 3 and factor 1.5 give 4.5, which is above maxScale, so that
                    // step is skipped and the scale stays at 3.
                    float scaleFactor = scale * factor;
                    if (scaleFactor <= maxScale) {
                        // Example: scale 0.6 and factor 0.8 give 0.48, below 0.5, so the view
                        // animates back to minScale around its center.
                        if (scaleFactor < zoomOutThreshold) {
                            animateScale(focusX, focusY, minScale);
                            return true;
                        }
                        if (scaleFactor > maxScale) {
                            factor = maxScale / scale;
                        }
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        fixTranslation();// 平移防止出现黑边
                        invalidate();
                    }
                    return true;
                }
            });
            // System touch slop in pixels; a move must exceed it before panning starts.
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        gestureInitialized = true;
    }

    // 比较距离敏感阈值
    private boolean exceedsTouchSlop(float dx, float dy) {
        // Example: dx 6 and dy 8 give a distance of 10, which starts a drag only when touchSlop is
        // below 10.
        double distance = Math.sqrt(dx * dx + dy * dy);
        return distance > touchSlop;
    }

    // 延迟动画
    private void animateScale(float x, float y, float targetScale) {
        // Each call creates its own animator, which fixes its step direction from the scale at
        // that moment; its first step runs about 16 ms later.
        ZoomAnimator zoomAnimator = new ZoomAnimator(x, y, targetScale);
        postDelayed(zoomAnimator, 16);
    }

    public RectF getMatrixRectF() {
        // Returns a fresh copy each time, so callers may change it while contentRect itself stays
        // unmapped.
        RectF rect = new RectF(contentRect);
        matrix.mapRect(rect);// 将图像的宽高数值反应到屏幕中，得到坐标数值
        return rect;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public int getOutWidth() {
        return outWidth;
    }

    @NonNull
    public PureColorItem getPureColorItem() {
        return pureColorItem;
    }

    public float getScale() {
        // Reads only the X scale entry. Every postScale in this view uses equal X and Y factors
        // and there is no rotation, so this entry is the uniform zoom.
        float[] value = new float[9];
        matrix.getValues(value);
        float scaleX = value[Matrix.MSCALE_X];
        return scaleX;
    }

    @Nullable
    public Bitmap getVeins() {
        return veins;
    }

    /**
     * Hook shared by onDraw and renderToBitmap, each passing its own paint and rect; the base
     * class fills a plain rectangle.
     */
    protected void drawShape(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawRect(rect, paint);
    }

    protected void initPaints() {
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    protected void updateContentRect() {
        // Example: a 1080 by 1920 view gives len 120, so the box fills the view. A 1080 by 1200
        // view gives len = min(120, 75) = 75, so the box is 675 by 1200 starting at x 202.5.
        if (scaleAble) {
            // 在控件中央取最大的 9:16 区域
            focusX = getWidth() / 2;
            focusY = getHeight() / 2;
            float lenX = getWidth() / 9f;
            float lenY = getHeight() / 16f;
            float len = Math.min(lenX, lenY);
            this.contentRect.left = (float) (focusX - len * 4.5);
            this.contentRect.right = contentRect.left + len * 9.0f;
            this.contentRect.top = focusY - len * 8.0f;
            this.contentRect.bottom = contentRect.top + len * 16.0f;
        } else {
            contentRect.left = 0;
            contentRect.right = getWidth();
            contentRect.top = 0;
            contentRect.bottom = getHeight();
        }
        // The shader is rebuilt on each resize because the gradient's endpoints are the rect's
        // corners.
        applyShader(basePaint, contentRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scaleAble && matrix != null) {
            canvas.concat(matrix);
        }
        if (this.needCustomDraw) {
            drawShape(canvas, basePaint, contentRect);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the width and height are 0, so a contentRect computed earlier is
        // empty until this runs.
        updateContentRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scaleAble) {
            return super.onTouchEvent(event);
        }
        // Both detectors see each event before the manual pan below, so in one event a pinch and a
        // pan can both move the matrix.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // 所有触点的平均位置
        float x = 0f;
        float y = 0f;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;
        // A change in pointer count makes the centroid jump, so the anchor is reset and the slop
        // test starts again.
        if (lastPointerCount != pointerCount) {
            dragStarted = false;
            lastTouchX = x;
            lastTouchY = y;
        }
        lastPointerCount = pointerCount;
        RectF rectF = getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // When the zoomed shape is wider than the view, the parent is asked not to
                // intercept, so horizontal panning stays with this view.
                if (rectF.width() > getWidth()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (rectF.width() > getWidth()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (!dragStarted) {
                    dragStarted = exceedsTouchSlop(dx, dy);
                }
                if (dragStarted) {
                    verticalDrag = true;
                    horizontalDrag = true;
                    // An axis on which the shape is smaller than the view is not panned and is
                    // left out of limitTranslation's clamp.
                    if (rectF.width() < getWidth()) {
                        horizontalDrag = false;
                        dx = 0f;
                    }
                    if (rectF.height() < getHeight()) {
                        verticalDrag = false;
                        dy = 0f;
                    }
                    // The matrix is translated first and then clamped; limitTranslation pulls back
                    // any edge that would leave a gap on a draggable axis.
                    matrix.postTranslate(dx, dy);
                    // 检查修正平移范围
                    limitTranslation();
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Resetting the count makes the next event's centroid the new anchor.
                lastPointerCount = 0;
                // A pinch left between 0.5 and 1 springs back to 1 around the final touch point.
                if (getScale() < minScale) {
                    animateScale(x, y, minScale);
                }
            }
            break;
        }
        return true;
    }

    public Bitmap renderToBitmap() {
        // preparePaint must run first so that shapePaint exists and its gradient fits the output
        // size. The canvas has no matrix, so zoom and pan do not affect the bitmap.
        preparePaint();
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawShape(canvas, shapePaint, outRect);
        return bitmap;
    }

    protected void applyShader(Paint paint, RectF rect) {
        // With a nonzero gradient color, a linear gradient runs from the solid color at the
        // top-right corner to the gradient color at the bottom-left, repeating beyond them. The
        // opaque white base keeps the paint's alpha from fading the shader.
        if (pureColorItem.getGradientColor() != 0) {
            Shader shader =
                new LinearGradient(
                    rect.right,
                    rect.top,
                    rect.left,
                    rect.bottom,
                    pureColorItem.getSolidColor(),
                    pureColorItem.getGradientColor(),
                    Shader.TileMode.REPEAT
                );
            paint.setColor(Color.WHITE);
            paint.setShader(shader);
        } else {
            // The shader must be cleared because the same paint may still carry a gradient from an
            // earlier item.
            paint.setShader(null);
            paint.setColor(pureColorItem.getSolidColor());
        }
    }

    public void setNeedCustomDraw(boolean needCustomDraw) {
        this.needCustomDraw = needCustomDraw;
    }

    public void setOutHeight(int outHeight) {
        this.outHeight = outHeight;
    }

    public void setOutWidth(int outWidth) {
        this.outWidth = outWidth;
    }

    public void setPureColorItem(PureColorItem pureColorItem) {
        // Only the on-screen paint is refreshed here; renderToBitmap re-applies the shader itself
        // through preparePaint.
        this.pureColorItem = pureColorItem;
        applyShader(basePaint, contentRect);
        invalidate();
    }

    public void setScaleAble(boolean scaleAble) {
        // Enabling builds the gesture objects once. Either way, contentRect switches between the
        // full view and the 9:16 box.
        this.scaleAble = scaleAble;
        if (scaleAble) {
            initGestures();
        }
        updateContentRect();
    }

    public void setVeins(@Nullable Bitmap veins) {
        this.veins = veins;
    }

    /**
     * Scales the matrix by a fixed factor every 16 ms toward targetScale, always pivoting on the
     * point given at construction.
     */
    private class ZoomAnimator implements Runnable {
        private float startX;
        private float startY;
        private float targetScale;
        private float scaleStep;

        public ZoomAnimator(float sCenterX, float sCenterY, float scale) {
            startX = sCenterX;
            startY = sCenterY;
            targetScale = scale;
            float curScale = getScale();
            if (curScale < targetScale) {
                // Each step zooms about 2 percent. Going from 1 to 2 takes 36 steps, because
                // 1.02^35 is just under 2 and 1.02^36 is about 2.04.
                scaleStep = 1.02f;
            } else if (curScale > targetScale) {
                scaleStep = 0.98f;
            }
        }

        @Override
        public void run() {
            matrix.postScale(scaleStep, scaleStep, startX, startY);
            fixTranslation();
            invalidate();
            float curScale = getScale();
            // Stepping continues until the target is reached or passed in the step's direction;
            // then the overshoot is undone by scaling by target/current around the same pivot.
            if (scaleStep > 1f && curScale < targetScale || scaleStep < 1f && curScale > targetScale) {
                postDelayed(this, 16);
            } else {
                float diff = targetScale / curScale;
                matrix.postScale(diff, diff, startX, startY);
                float[] values = new float[9];
                matrix.getValues(values);
                // The scale entries are set exactly to the target to remove float drift, leaving
                // translation as it is for fixTranslation to center or clamp.
                values[Matrix.MSCALE_X] = targetScale;
                values[Matrix.MSCALE_Y] = targetScale;
                matrix.setValues(values);
                fixTranslation();
                invalidate();
                // Clearing the flag lets double taps and pinches act again.
                zooming = false;
            }
        }
    }
}
