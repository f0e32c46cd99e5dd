/*
 * Draws a horizontal hue bar with a white vertical thumb line at curValue times the width. A touch
 * moves the thumb to the finger's x as a fraction of the width, kept within 0..1. It then hands
 * the fully saturated colour of that hue to the linked brightness bar through onHueChanged, which
 * recolours at its own lightness and tells its listeners. Without setSaturationSeekBar a slide
 * only moves this bar's thumb.
 */
package com.renvozo.album2.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue bar of the cutout colour popup: its value (0..1) is the hue over 360 degrees; a slide hands
 * the hue's colour to the brightness bar under it.
 */
public class RainBowSliderView extends View {

    /**
     * The null positions given to LinearGradient spread the seven stops evenly, so each of the six
     * spans covers 60 degrees; red sits at both ends, as hue 0 and hue 360 are the same colour.
     */
    private static final int[] RAINBOW = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until setSaturationSeekBar is called; onTouchEvent checks it before handing the hue on.
     */
    private CutoutBrightnessSliderView saturationSeekBar;
    private float curValue;

    public RainBowSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4f);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setSaturationSeekBar(CutoutBrightnessSliderView seekBar) {
        saturationSeekBar = seekBar;
    }

    public void setCurValue(float value) {
        curValue = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    /** The fully saturated colour of the current hue. */
    public int getHueColor() {
        // For example curValue 0.5 gives hue 180, which at full saturation and value is cyan.
        return Color.HSVToColor(new float[]{curValue * 360f, 1f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw so the gradient always spans the current width.
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, RAINBOW, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float x = curValue * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action (down, move, up) is treated alike. Math.max(1, ...) avoids dividing by zero
        // before layout, and setCurValue clamps a finger beyond either end to 0 or 1.
        setCurValue(event.getX() / Math.max(1, getWidth()));
        if (saturationSeekBar != null) {
            saturationSeekBar.onHueChanged(getHueColor());
        }
        return true;
    }
}
