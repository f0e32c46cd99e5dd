/*
 * Draws a soft white dot the size of the current pen at the centre of the view while visible.
 * Callers set size and fade with updatePenSize and toggle drawing with show and hide.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 画笔大小显示View
 */

public class PenSizeView extends View {

    private float centerX = 0;
    private float centerY = 0;
    private float diameter = 0;

    private Paint strokePaint;
    private Paint fillPaint;

    private boolean visible = false;

    public PenSizeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // Software layer so the BlurMaskFilter on fillPaint takes effect when drawing.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    public void updatePenSize(float penSize, float fadeRatio) {
        // Centre uses integer division of the size; for example, width 101 gives centerX 50.
        // Nothing is invalidated here, so the new size appears on the next show() or redraw.
        this.centerX = getWidth() / 2;
        this.centerY = getHeight() / 2;
        this.diameter = penSize;
        // Blur radius is half the diameter times fadeRatio plus 0.01, so a zero fade still gives a
        // positive radius; for example, penSize 40 with fadeRatio 0.5 gives 10.01.
        this.fillPaint.setMaskFilter(new BlurMaskFilter(1 / 2f * diameter * fadeRatio + 0.01f, BlurMaskFilter.Blur.NORMAL));
    }

    public PenSizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public void show() {
        visible = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            float fillRadius = diameter / 2;

            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
    }

}
