/*
 * Shows text with a filled circle 6dp across, centred 13.5dp from the left edge at mid-height. The
 * circle blinks on and off every 500 ms unless alwaysVisible is set. The blink state flips inside
 * isBlinkVisible, which onDraw calls, so it changes only when the view is redrawn.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import display.DensityUtils;

public class TwinkleTextView extends TextView {

    private static final String TAG = TwinkleTextView.class.getSimpleName();

    private Paint circlePaint;
    private int viewWidth, viewHeight, circleCenterX;
    private float circleDiameter;
    private volatile long lastBlinkTime = 0; // 闪烁刷新时间
    private boolean blinkVisible = true; // 闪烁可见性标记
    private boolean alwaysVisible = false;




    public TwinkleTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinkleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleCenterX = DensityUtils.dpToPxInt(13.5f);
        initPaint();
    }

    private void initPaint() {
        circleDiameter = DensityUtils.dpToPx(6f);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#fc4865"));
        // Starting the clock here delays the first toggle by 500 ms.
        lastBlinkTime = System.currentTimeMillis();
    }

    public boolean isBlinkVisible() {
        long now = System.currentTimeMillis();
        // Flips at most once per call, so after a long gap between draws it changes only once on
        // the next draw.
        if (now - lastBlinkTime >= 500) {
            blinkVisible = !blinkVisible;
            lastBlinkTime = now;
        }
        return blinkVisible;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (alwaysVisible || isBlinkVisible()) {
            // Drawn after the text, using the height stored by onMeasure.
            canvas.drawCircle(circleCenterX, viewHeight / 2, circleDiameter / 2, circlePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

}
