/*
 * Shows a bitmap inside a fixed crop frame and lets the user turn it with a one-finger drag or
 * with preset animations, drawing a thirds grid over the frame. Touch moves go through
 * rotateByTouch and rotate: rotate post-rotates resultMatrix about the view centre, then calls
 * scale to zoom by how much the rotated bounding box grew. onDraw draws the bitmap through
 * resultMatrix, clipped to clipRect. animMatrix and rotationMatrix record the animated and
 * gestured parts separately, and refreshMatrixValues copies all three into arrays for callers.
 * initBitmap must run first, through onSizeChanged with a positive size or through reset, because
 * it creates the matrices and rectangles the other methods use.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import androidx.fragment.app.Fragment;

import com.renvozo.framework.R;
import com.renvozo.util.BitmapUtil;

import logging.Logger2;

/**
 * 自定义的旋转View
 */
public class RotateView extends View {
    /**
     * Stroke for the crop frame and grid lines; the constructor makes it white at alpha 77 of 255,
     * about 30 percent.
     */
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 绘制裁剪线的paint
    /**
     * Receives onRotate on every touch move; it is set through setHost and called without a null
     * check.
     */
    public RotateCallback host = null;// 回调

    /**
     * 旋转的角度，用于裁切图片
     */
    public float rotationAngle = 0;
    /**
     * Extra angle kept by setRealAngle in 0 to 360 and reflected by setMirror; together with
     * rotationAngle and mirrorState it decides hasEdits.
     */
    public float realAngle = 0;
    /**
     * Mirror flags kept as a sum: setMirror adds or removes the given state, and 3 means both
     * directions are mirrored.
     */
    public int mirrorState = 0;
    public Bitmap originalBitmap = null; // 原图

    private RectF clipRect = new RectF();
    private Matrix resultMatrix; // 最终Matrix
    private Matrix animMatrix;// 记录动画的Matrix
    private Matrix rotationMatrix;// 记录手势旋转的Matrix
    private AnimationSet animationSet;
    private ScaleAnimation scaleAnimation;
    private RotateAnimation rotateAnimation;

    private RectF displayRect; // 真实的图片在View里的绘制位置及大小
    private RectF bitmapBounds;// 原图的大小
    private Paint bitmapPaint; // 绘制图片用的paint
    private boolean animating;
    /**
     * 图片宽度、高度
     */
    private int bitmapWidth, bitmapHeight;
    /**
     * 上一次图片在View里的绘制宽高
     */
    private float lastWidth, lastHeight;

    /**
     * 触摸点坐标
     */
    private float touchX, touchY;

    /**
     * View宽高
     */
    private int viewWidth, viewHeight;

    /**
     * Angles of the previous and current touch points from the view centre, as computed by
     * angleBetween on the latest move.
     */
    private float startAngle;

    private float currentAngle;
    /**
     * Nine-value copies filled by refreshMatrixValues; null until it first runs.
     */
    private float[] matrixValues;
    private float scaleFactor = 1;
    /**
     * Set by rotate so that the scale call which follows adds to rotationMatrix instead of
     * animMatrix; scale clears it again.
     */
    private boolean gestureRotating = false;
    /**
     * Flipped by each scale call not made from rotate, and read by animateRotate to negate
     * animMatrix.
     */
    private boolean mirrored = false;
    // 旋转Matrix
    private float[] rotationValues;
    // 动画Matrix
    private float[] animValues;

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the constructor stops here, leaving gridPaint at its defaults.
        if (isInEditMode()) {
            return;
        }
        // 切割边框线样式
        float lineWidth = getResources().getDimension(R.dimen.lineStroke);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAlpha(77);
    }

    /**
     * 根据手势操作旋转
     */
    private void rotateByTouch(MotionEvent event) {
        // Rotation is incremental: the angles of the previous and the current touch point are both
        // measured from the view centre, and their difference is applied, so onTouchEvent must
        // store the current point after each move. Example: a previous point straight above the
        // centre (0) and a current point straight to its right (90) give rotate(90).
        host.onRotate();
        Point start = new Point((int) touchX, (int) touchY);
        Point mid = new Point((int) getMidX(), (int) getMidY());
        startAngle = angleBetween(start, mid);
        Point end = new Point((int) event.getX(), (int) event.getY());
        currentAngle = angleBetween(end, mid);
        float coordinatesAngle = currentAngle - startAngle;
        rotate(coordinatesAngle);
    }

    /**
     * 获取两点连线相对竖直方向的角度
     *
     * @param p1 触摸点
     * @param p2 锚点
     */
    private float angleBetween(Point p1, Point p2) {
        // Returns the angle from straight up to the line from p2 to p1, positive clockwise, in
        // -180 to 180. asin of dx over the distance gives -90 to 90, and the branches fold in the
        // lower half-plane, where dy > 0 because screen y grows downwards. Examples: dx 100, dy 0
        // gives 90; dx 100, dy 100 gives 180 - 45 = 135; dx -100, dy 100 gives -180 - (-45) =
        // -135; dx 0, dy 100 gives -180.
        float dy = p1.y - p2.y;
        float dx = p1.x - p2.x;
        // 直角三角形的斜边
        double tan = Math.sqrt(dx * dx + dy * dy);
        // 反正弦求得度数
        double rad = Math.asin(dx / tan);
        float resultAngle = (float) (rad * 180 / Math.PI);
        // When p1 equals p2 the distance is 0, so 0/0 yields NaN and the angle is taken as 0.
        if (Float.isNaN(resultAngle)) {
            return 0;
        }
        // 在不同象限矫正角度
        if ((dx >= 0 && dy <= 0) || (dx <= 0 && dy <= 0)) {
            return resultAngle;
        } else if (dx <= 0 && dy >= 0) {
            return -180 - resultAngle;
        } else if (dx >= 0 && dy >= 0) {
            return 180 - resultAngle;
        } else {
            return 0;
        }
    }

    private boolean hasBitmap() {
        if (originalBitmap == null) {
            return false;
        }
        return originalBitmap.getWidth() > 0 && originalBitmap.getHeight() > 0;
    }

    /**
     * Recycles and drops the bitmap, after which onDraw skips drawing it. Always returns true,
     * even when recycle throws.
     */
    public boolean recycleBitmap() {
        try {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Snapshots the three matrices into new arrays on each call, so arrays returned earlier by
     * getValue2 and getValue3 are not updated. rotationAngle is wrapped before it replaces slot 0,
     * the MSCALE_X position, of rotationValues: -30 becomes 330, 725 becomes 365 and then 5, and
     * exactly 360 stays 360 because only values above 360 are reduced.
     */
    public void refreshMatrixValues()
    {
        matrixValues = new float[9];
        animValues = new float[9];
        rotationValues = new float[9];

        resultMatrix.getValues(matrixValues);
        animMatrix.getValues(animValues);
        rotationMatrix.getValues(rotationValues);
        while (rotationAngle < 0)
        {
            rotationAngle += 360;
        }
        while (rotationAngle > 360)
        {
            rotationAngle -= 360;
        }
        rotationValues[0] = rotationAngle;
    }

    public boolean isAnimating() {
        return animating;
    }

    // 取View中点x坐标
    public float getMidX() {
        // Integer halving: a width of 1081 gives 540, not 540.5.
        return viewWidth / 2;
    }

    // 取View中点y坐标
    public float getMidY() {
        return viewHeight / 2;
    }

    /**
     * Compares view width with bitmap height and view height with bitmap width, the swapped sides,
     * and returns the smaller ratio. Example: a 1080 x 1200 view and a 600 x 400 bitmap give 2.7
     * and 2.0, so 2.0.
     */
    public float getMultiple() {
        float factorX = ((float) viewWidth) / bitmapHeight;
        float factorY = ((float) viewHeight) / bitmapWidth;
        return (factorX > factorY) ? factorY : factorX;
    }

    public Bitmap getOriginalBitmap()
    {
        return originalBitmap;
    }

    public Matrix getResultMatrix()
    {
        return resultMatrix;
    }

    /**
     * Arrays filled by refreshMatrixValues; null before its first call.
     */
    public float[] getValue2()
    {
        return animValues;
    }

    public float[] getValue3()
    {
        return rotationValues;
    }



    /**
     * True only when a bitmap with non-zero size exists and at least one of rotationAngle,
     * mirrorState or realAngle is non-zero.
     */
    public boolean hasEdits() {
        return hasBitmap()
                && (rotationAngle != 0 || mirrorState != 0 || realAngle != 0);
    }

    /**
     * Clears the angles and mirror state, then rebuilds every matrix through initBitmap, so the
     * bitmap returns to its centred start position.
     */
    public void reset() {
        rotationAngle = 0;
        realAngle = 0;
        mirrorState = 0;
        initBitmap();
        invalidate();
    }

    /**
     * Post-rotates resultMatrix about the view centre and rotationMatrix about the origin, then
     * zooms through scale. Because gestureRotating is set first, that zoom also goes into
     * rotationMatrix.
     */
    public void rotate(float degrees) {
        Logger2.debug("kmr_rotate", degrees + "");
        gestureRotating = true;
        resultMatrix.postRotate(degrees, getMidX(), getMidY());
        rotationMatrix.postRotate(degrees);
        float[] postValues = new float[9];
        resultMatrix.getValues(postValues);//得到变换后的矩阵
        // Whenever any of these four entries is zero, as at a quarter-turn position where the
        // scale or skew terms vanish, the product is zero and a 0.05-degree rotation is added to
        // move off that case.
        if (postValues[Matrix.MSCALE_X] * postValues[Matrix.MSKEW_X] * postValues[Matrix.MSCALE_Y] * postValues[Matrix.MSKEW_Y] == 0)
        {
            resultMatrix.postRotate(0.05f);
        }
        resultMatrix.mapRect(displayRect, bitmapBounds);
        // 缩放
        if (bitmapWidth > bitmapHeight) { // 取图片变换后的高
            scaleFactor = displayRect.height() / lastHeight;
            scale(scaleFactor, scaleFactor);
            lastHeight = displayRect.height();

        } else {// 取图片变换后的宽
            scaleFactor = displayRect.width() / lastWidth;
            scale(scaleFactor, scaleFactor);
            lastWidth = displayRect.width();
        }
        // Accumulated without wrapping; refreshMatrixValues wraps it.
        rotationAngle += degrees;
    }

    /**
     * Plays a 300 ms scale and rotation together, with one shared interpolator, on the view
     * itself. The animation changes only how the view is drawn and leaves resultMatrix as it is,
     * while animMatrix records the turn. The rotation pivot is in absolute pixels; the scale
     * pivots on the view's own centre. fillAfter keeps the end state once the animation finishes.
     */
    public void animateRotate(float fromDegrees, float toDegrees, float pivotX, float pivotY, float fromScale, float toScale , boolean fillAfter) {
        animationSet = new AnimationSet(true);
        scaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // 避开90度整数倍的角度
        if (fromDegrees % 90 == 0) {
            fromDegrees += 0.05;
        }
        if (toDegrees % 90 == 0) {
            toDegrees += 0.05;
        }
        animMatrix.postRotate(toDegrees - fromDegrees);
        // Negating both scale entries and both skew entries adds a half turn to animMatrix's
        // linear part and keeps its translation.
        if (mirrored)
        {
            float[] animateValues = new float[9];
            animMatrix.getValues(animateValues);
            animateValues[Matrix.MSCALE_X] = -1 * animateValues[Matrix.MSCALE_X];
            animateValues[Matrix.MSKEW_X] = -1 * animateValues[Matrix.MSKEW_X];
            animateValues[Matrix.MSCALE_Y] = -1 * animateValues[Matrix.MSCALE_Y];
            animateValues[Matrix.MSKEW_Y] = -1 * animateValues[Matrix.MSKEW_Y];
            animMatrix.setValues(animateValues);
        }
        rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            // animating is true from the start to the end of the set, and is reported by
            // isAnimating.
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        animationSet.setDuration(300);
        animationSet.setFillAfter(fillAfter);
        animationSet.setStartOffset(0);
        startAnimation(animationSet);
    }

    /**
     * 等比缩放Bitmap
     *
     * @param sX
     * @param sY
     */
    public void scale(float sX, float sY) {
        // Scales resultMatrix about the view centre. The same factor goes into rotationMatrix when
        // the call comes from rotate; otherwise it goes into animMatrix and mirrored is toggled.
        // gestureRotating is then cleared, so only the call made inside rotate counts as a gesture
        // scale.
        resultMatrix.postScale(sX, sY, getMidX(), getMidY());
        if (gestureRotating)
        {
            rotationMatrix.postScale(sX, sY);
        }
        else
        {
            animMatrix.postScale(sX, sY);
            mirrored = !mirrored;
        }
        gestureRotating = false;
        float[] postValues = new float[9];
        resultMatrix.getValues(postValues);//得到变换后的矩阵
        // The same zero-entry nudge as in rotate; displayRect is then remapped so that rotate can
        // read the scaled size.
        if (postValues[Matrix.MSCALE_X] * postValues[Matrix.MSKEW_X] * postValues[Matrix.MSCALE_Y] * postValues[Matrix.MSKEW_Y] == 0)
        {
            resultMatrix.postRotate(0.05f);
        }
        resultMatrix.mapRect(displayRect, bitmapBounds);
        invalidate();
    }

    /**
     * 初始化Bitmap大小
     * @return
     */
    public boolean initBitmap() {
        // Replaces originalBitmap with BitmapUtil.scaleBitmap for the current view size and
        // recreates every matrix and rectangle, which drops all gesture and animation state. The
        // bitmap is centred by translation, and clipRect is set to the same centred rectangle.
        // Example: a 1080 x 1200 view and an 800 x 600 bitmap give a translation of (140, 300) and
        // a clipRect of (140, 300, 940, 900). An exception such as a null bitmap is logged and
        // leaves the remaining fields as they were; the result is always true.
        try {
            originalBitmap = BitmapUtil.scaleBitmap(originalBitmap, viewWidth, viewHeight, true);
            bitmapBounds = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            displayRect = new RectF(); //当前图片在View里的绘制位置及大小
            resultMatrix = new Matrix();//最终Matrix
            animMatrix = new Matrix();//记录动画的Matrix
            rotationMatrix = new Matrix();//记录手势旋转的Matrix
            bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

            float tx = getMidX() - (originalBitmap.getWidth() / 2);
            float ty = getMidY() - (originalBitmap.getHeight() / 2);
            resultMatrix.postTranslate(tx, ty);
            resultMatrix.mapRect(displayRect, bitmapBounds);//取变换后图片在View里面的绘制位置及大小

            //缩放系数
            lastHeight = bitmapBounds.height();
            lastWidth = bitmapBounds.width();
            //图片大小
            bitmapWidth = originalBitmap.getWidth();
            bitmapHeight = originalBitmap.getHeight();
            clipRect = new RectF(viewWidth / 2.0f - (originalBitmap.getWidth() / 2.0f),
                    viewHeight / 2.0f - (originalBitmap.getHeight() / 2.0f),
                    viewWidth / 2.0f + (originalBitmap.getWidth() / 2.0f),
                    viewHeight / 2.0f + (originalBitmap.getHeight() / 2.0f));
        } catch (Exception e) {
            Logger2.error("bitmap", e.toString());
        }
        return true;
    }


    // 修改View的大小
    public void setViewSize(int width, int height) {
        // Only stores the size; it takes effect at the next initBitmap, for example through reset.
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // The bitmap is clipped to the crop frame, so rotated corners that fall outside the frame
        // are hidden.
        canvas.save();
        canvas.clipRect(clipRect);
        //绘制原图
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            canvas.drawBitmap(originalBitmap, resultMatrix, bitmapPaint);
        }
        final float left = clipRect.left;
        final float right = clipRect.right;
        final float top = clipRect.top;
        final float bottom = clipRect.bottom;

        //裁剪框，竖线1、竖线2、横线1、横线2
        canvas.drawRect(clipRect, gridPaint);
        final float norX = (right - left) / 3f;
        canvas.drawLine(left + norX, top, left + norX, bottom, gridPaint);
        canvas.drawLine(left + 2 * norX, top, left + 2 * norX, bottom, gridPaint);
        final float norY = (bottom - top) / 3f;
        canvas.drawLine(left, top + norY, right, top + norY, gridPaint);
        canvas.drawLine(left, top + 2 * norY, right, top + 2 * norY, gridPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    //获取界面宽高并重画
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {

            viewWidth = w;
            viewHeight = h;
            initBitmap();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Masking the action lets events from a second finger reach the ACTION_POINTER_UP case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                touchX = x;
                touchY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Rotates from the stored point to this one, then stores this one as the start of
                // the next step.
                rotateByTouch(event);
                touchX = x;
                touchY = y;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When the first finger lifts, the second finger's position becomes the reference
                // for the next move.
                if (event.getActionIndex() == 0) {
                    touchX = event.getX(1);
                    touchY = event.getY(1);
                }
                break;
            default:
                break;
        }
        // Returns true for every event so that the view keeps receiving the whole gesture.
        return true;
    }

    public void setHost(Fragment fragment) {
        try {
            // A fragment that does not implement RotateCallback throws ClassCastException here;
            // the exception is logged and host keeps its previous value.
            host = (RotateCallback) fragment;
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    public void setMirror(int state)
    {
        // Mirroring reflects the angles: realAngle 90 becomes 270, 0 becomes 360, and
        // rotationAngle changes sign.
        realAngle = 360 - realAngle;
        rotationAngle *= -1;
        // Traces of the flag sum: 0 with state 1 gives 1; 1 with state 1 gives 0; 1 with state 2
        // gives 3; 3 with state 1 gives 2.
        if (mirrorState == state)
        {
            mirrorState -= state;
        }
        else if (mirrorState == 3) // 两个方向都已镜像
        {
            mirrorState -= state;
        }
        else
        {
            mirrorState += state;
        }
    }

    public void setOriginalBitmap(Bitmap bitmap)
    {
        // Only stores the reference; the bitmap is placed and scaled at the next initBitmap.
        originalBitmap = bitmap;
    }

    public void setRealAngle(float angle)
    {
        // Adds the angle and wraps once into the range 0 to 360, so inputs within one turn keep
        // the result in range: 300 + 90 gives 30, and 0 - 90 gives 270.
        realAngle += angle;
        if (realAngle >= 360)
        {
            realAngle -= 360;
        }
        if (realAngle < 0)
        {
            realAngle += 360;
        }
    }

    /**
     * Implemented by the hosting fragment; onRotate fires on each touch move before the rotation
     * is applied.
     */
    public interface RotateCallback {
        void onRotate();
    }
}
