package com.renvozo.gl.basis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The magnifier's frame over a GL image view: a circle of the pen's size at the view's centre,
 * drawn by the subclass with the fill and stroke paints set here.
 */
public abstract class AbsMTGLMagnifierFrameView extends View {
    protected Paint fillPaint;
    protected Paint strokePaint;
    protected float centerX;
    protected float centerY;
    protected float radius;

    public AbsMTGLMagnifierFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsMTGLMagnifierFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.argb(60, 255, 255, 255));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The pen's radius in pixels. */
    public void setPenSize(int size) {
        radius = size;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMagnifierFrame(canvas);
    }

    protected abstract void drawMagnifierFrame(Canvas canvas);
}
