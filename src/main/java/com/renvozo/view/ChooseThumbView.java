/*
 * A slider drawn as a thumb bitmap over a background image with evenly spaced stops, four when
 * hasNone is set and five otherwise. On the first size change it works out stop spacing and the
 * thumb rectangles; the thumb's place lives in both drawMatrix, used for drawing, and
 * selectedRect, used for hit tests. A press on a stop jumps there, a drag that starts more than
 * 100 ms after the press follows the finger and reports a fraction of the travel, and release or
 * cancel snaps to a stop chosen from equal-width bands, reports it, then reports stop. setPosition
 * moves the thumb with no callbacks.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.framework.R;

/**
 * 可拉扯的滑动条
 */

public class ChooseThumbView extends ImageView {

    /**
     * Stores one listener; it is also reachable through the public positionListener field.
     */
    public void setOnCheckedPositionListener(PositionChangeListener listener) {
        positionListener = listener;
    }

    public PositionChangeListener getOnCheckedPositionListener() {
        return positionListener;
    }


    /**
     * 请在此接口中添加你需要的自定义逻辑
     */
    public interface PositionChangeListener {

        /**
         * 拖动过程中的回调
         *
         * @param percent 滑块偏移占可滑动宽度的比例
         */
        public void onPositionScrolled(float percent);

        /**
         * 返回松手后，最终确定下的位置
         */
        public void onPositionSelected(int position);

        public void onStop();

    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public ChooseThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChooseThumbView);
        hasNone = a.getBoolean(R.styleable.ChooseThumbView_hasNone, false);
        a.recycle();

        if (hasNone) {
            itemCount = 4;
            setImageResource(R.drawable.thumbviewbackwithnone);
        } else {
            itemCount = 5;
            setImageResource(R.drawable.thumbviewback);
        }

        thumbBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.thumbviewthumb);
        // Scale is taken from the thumb bitmap's height against 48, e.g. a 144 px tall bitmap
        // gives 3.0; it sizes the padding and the small right-end shift.
        density = thumbBitmap.getHeight() / 48.0f;
        thumbWidth = thumbBitmap.getWidth();
        thumbHeight = thumbBitmap.getHeight();
        drawMatrix = new Matrix();

        if (!hasNone) {
            setPadding((int) (12 * density), 0, 0, 0);
        } else {
            setPadding((int) (6 * density), 0, (int) (2 * density), 0);
        }
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(thumbBitmap, drawMatrix, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        // Measures at the background drawable's intrinsic size, which resolveSize replaces for an
        // exact spec and caps for an at-most spec.
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();

        w = View.resolveSize(w, widthMeasureSpec);
        h = View.resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Geometry is computed from the first size reported.
        if (initialized == false) {
            viewWidth = w;
            viewHeight = h;
            thumbTop = (viewHeight - thumbHeight) / 2;
            usableWidth = viewWidth - thumbWidth;
            thumbOffset = position * itemSpacing;
            // Example: width 600, thumb 60, five stops gives 540/4 = 135, so stops sit at 0, 135,
            // 270, 405 and 540.
            itemSpacing = (viewWidth - thumbWidth) / (float) (itemCount - 1);
            drawMatrix.setTranslate(position * itemSpacing, thumbTop);

            // Hit area of stop 0; other stops are tested by shifting a copy of it by multiples of
            // itemSpacing.
            touchRect = new RectF(0, thumbTop, thumbWidth, thumbTop
                    + thumbHeight);
            selectedRect = new RectF(position * itemSpacing, thumbTop,
                    position * itemSpacing + thumbWidth, thumbTop + thumbHeight);
            initialized = false;
        }
    }

    float touchX;
    float touchY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 判断动作是弹出还是按下
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                lastTouchTime = System.currentTimeMillis();
                // A press on the current thumb leaves it in place so a drag can begin from it.
                if (selectedRect.contains(touchX, touchY)) {
                } else {
                    for (int i = 0; i < itemCount; i++) {
                        RectF rf = new RectF(touchRect);
                        rf.offset(i * itemSpacing, 0);
                        // The first stop whose area contains the press wins and the event is
                        // consumed right away; a press between stops falls through to break.
                        if (rf.contains(touchX, touchY)) {
                            drawMatrix.setTranslate(i * itemSpacing, thumbTop);
                            selectedRect.set(i * itemSpacing, thumbTop, i * itemSpacing
                                            + thumbWidth, thumbTop + thumbHeight);
                            invalidate();
                            position = i;
                            return true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 拖动动作
                if (System.currentTimeMillis() - lastTouchTime > 100) {

                    touchX = event.getX();
                    touchY = event.getY();
                    // thumbWidth / 2 is integer division, so an odd width rounds the half down.
                    if (touchX <= 0 + thumbWidth / 2) {
                        drawMatrix.setTranslate(0, thumbTop);
                        thumbOffset = 0;
                    } else if (touchX >= viewWidth - thumbWidth / 2) {
                        // The thumb is drawn 2*density further right than the offset reported, so
                        // the percent at the right end stays exactly 1.
                        drawMatrix.setTranslate(viewWidth - thumbWidth + density * 2, thumbTop);
                        thumbOffset = viewWidth - thumbWidth;
                    } else {
                        drawMatrix.setTranslate(touchX - thumbWidth / 2, thumbTop);
                        thumbOffset = touchX - thumbWidth / 2;
                    }

                    if (positionListener != null) {
                        // Example: usableWidth 540, thumb 60, touchX 330 gives offset 300 and a
                        // percent of about 0.556.
                        positionListener.onPositionScrolled(thumbOffset / usableWidth);
                    }
                    invalidate();
                }
                return true;


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                for (int i = 0; i < itemCount; i++) {
                    // touchX is the press point or the last accepted move; with width 600 and five
                    // stops each band is 120 px, so touchX 250 falls in 240 to 360 and picks stop
                    // 2.
                    if ((i == 0 && touchX <= 0) || (touchX > viewWidth / itemCount * i && touchX <= viewWidth / itemCount * (i + 1)) || (i == itemCount - 1 && touchX > viewWidth)) {

                        if (i < itemCount - 1) {
                            drawMatrix.setTranslate(i * itemSpacing, thumbTop);
                        } else {
                            // The last stop gets the same 2*density shift used by the right-end
                            // drag clamp.
                            drawMatrix.setTranslate(i * itemSpacing + density * 2, thumbTop);
                        }

                        selectedRect.set(i * itemSpacing, thumbTop, i * itemSpacing
                                + thumbWidth, thumbTop + thumbHeight);
                        position = i;

                        if (positionListener != null) {
                            positionListener.onPositionSelected(i);
                        }
                        invalidate();
                        break;
                    }
                }

                // Called on every release or cancel, after any selection callback.
                if (positionListener != null) {
                    positionListener.onStop();
                }

                break;
        }
        return true;
    }

    /**
     * 使游标直接设置到相应的位置上，不触发回调
     *
     * @param pos 要设置的位置
     */
    public void setPosition(int pos) {

        // Same position returns at once with no redraw.
        if (position == pos) {
            return;
        }

        position = pos;
        // Uses itemSpacing from onSizeChanged; before the first size change it is 0 and the thumb
        // is drawn at the left.
        drawMatrix.setTranslate(position * itemSpacing, thumbTop);

        selectedRect = new RectF(position * itemSpacing, thumbTop, position * itemSpacing
                + thumbWidth, thumbTop + thumbHeight);
        invalidate();
    }

    /**
     * Read by onSizeChanged to decide whether to compute the geometry.
     */
    private boolean initialized = false;
    private boolean hasNone;

    private int viewWidth = 0;
    private int viewHeight = 0;

    private Bitmap thumbBitmap = null;
    private RectF touchRect;
    private RectF selectedRect;
    private int thumbTop;
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private Matrix drawMatrix;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int position = 0;
    private float thumbOffset;
    private float usableWidth;
    private float itemSpacing = 0;
    private int itemCount;
    /**
     * Thumb-derived scale factor described in the constructor.
     */
    float density;

    /**
     * Press time, compared against on each move.
     */
    private long lastTouchTime;

    public PositionChangeListener positionListener = null;
}
