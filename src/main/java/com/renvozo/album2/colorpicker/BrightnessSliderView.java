/*
 * Shows a black-to-colour gradient for a bound wheel's colour and lets a touch pick the brightness
 * along it. The wheel supplies hue and saturation through onColorChanged, the bar keeps its own
 * brightness, and every change from either side reaches the single listener as getColor.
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

import touch.color.ColorChangeListener;
import touch.color.ColorSelector;

/**
 * Brightness bar under a colour wheel: takes the wheel's colour, applies the brightness the user
 * slides to, and hands the result to its listener.
 */
public class BrightnessSliderView extends View implements ColorChangeListener {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorSelector wheel;
    private ColorChangeListener listener;
    private int baseColor = Color.WHITE;
    private float brightness = 1f;

    public BrightnessSliderView(Context context) {
        this(context, null);
    }

    public BrightnessSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4f);
        thumbPaint.setColor(Color.GRAY);
    }

    public void bindColorWheel(ColorSelector colorWheel) {
        // The old wheel is unregistered first so it stops driving this bar; the new wheel's
        // current colour is taken at once instead of waiting for its next change.
        if (wheel != null) {
            wheel.removeColorListener(this);
        }
        wheel = colorWheel;
        if (colorWheel != null) {
            baseColor = colorWheel.getColor();
            colorWheel.addColorListener(this);
        }
        invalidate();
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** The wheel's colour at the brightness the bar stands at. */
    public int getColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        // The HSV value is replaced, not scaled: brightness 0.5 on pure red gives red at half
        // value, and brightness 0 gives black whatever the wheel holds.
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onColorChanged(int newColor, boolean fromView, boolean fromTouch) {
        baseColor = newColor;
        invalidate();
        dispatch(fromView, fromTouch);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, baseColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        // The thumb sits where the gradient reaches the chosen brightness; for example, 0.25 on a
        // 400-pixel bar draws at x = 100.
        float x = brightness * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = Math.max(1, getWidth());
        // Each touch action, including down and move, sets the brightness to x over the width,
        // clamped to 0..1; the width is at least 1, so a view not yet laid out avoids a division
        // by zero. Returning true keeps the later move events coming.
        brightness = Math.max(0f, Math.min(1f, event.getX() / width));
        invalidate();
        dispatch(true, true);
        return true;
    }

    private void dispatch(boolean fromView, boolean fromTouch) {
        if (listener != null) {
            listener.onColorChanged(getColor(), fromView, fromTouch);
        }
    }
}
