/*
 * Draws the square outline of the magnifier in one top corner of the view, with a circle of the
 * pen's size at its centre. Sizes are set in dp at construction and exposed through getters.
 * setOffset places and shows the frame, clear hides it, and both repaint through postInvalidate.
 */
package com.renvozo.library.opengl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The frame of the magnifier that the scrawl tools draw in a corner of the photo: its size,
 * padding and stroke (read by the GL side), and the pen circle at the frame's centre.
 */
public class MagnifierFrameView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float frameWidth;
    private float framePaddingLeft;
    private float framePaddingTop;
    private float frameStrokeWidth;
    private float penSize;
    private float offsetX;
    private float offsetY;
    /**
     * Starts true, so nothing is drawn until setOffset is first called.
     */
    private boolean cleared = true;

    public MagnifierFrameView(Context context) {
        this(context, null);
    }

    public MagnifierFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp converts through the display density: at density 2, 120 dp becomes 240 pixels.
        frameWidth = dp(120);
        framePaddingLeft = dp(10);
        framePaddingTop = dp(10);
        frameStrokeWidth = dp(2);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setColor(Color.WHITE);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public float getFrameWidth() {
        return frameWidth;
    }

    public float getFramePaddingLeft() {
        return framePaddingLeft;
    }

    public float getFramePaddingTop() {
        return framePaddingTop;
    }

    public float getFrameStrokeWidth() {
        return frameStrokeWidth;
    }

    public void setFrameStrokeWidth(float strokeWidth) {
        frameStrokeWidth = strokeWidth;
        invalidate();
    }

    public void setPenSize(float size) {
        penSize = size;
        invalidate();
    }

    /**
     * Where the frame stands: the left of the view's width, or its right when offsetX is past
     * the middle.
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        cleared = false;
        // postInvalidate rather than invalidate lets this be called from a thread other than the
        // UI thread.
        postInvalidate();
    }

    public void clear() {
        cleared = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cleared) {
            return;
        }
        framePaint.setStrokeWidth(frameStrokeWidth);
        // The frame moves to the right corner when the touch is past the middle. With width 1080,
        // padding 20 and frame 240, offsetX 600 exceeds 540, so left = 1080 - 20 - 240 = 820.
        float left = offsetX > getWidth() / 2f ? getWidth() - framePaddingLeft - frameWidth : framePaddingLeft;
        float top = framePaddingTop;
        canvas.drawRect(left, top, left + frameWidth, top + frameWidth, framePaint);
        if (penSize > 0) {
            // The radius is half the pen size; a size of zero or less draws no circle.
            canvas.drawCircle(left + frameWidth / 2, top + frameWidth / 2, penSize / 2, penPaint);
        }
    }
}
