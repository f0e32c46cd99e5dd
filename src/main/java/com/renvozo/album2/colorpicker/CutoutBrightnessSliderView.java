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

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import touch.color.ColorChangeListener;

/**
 * Lightness bar of the cutout colour popup, under the hue bar: its value runs inverted (0 is the
 * lightest end, lightness 1 - value) and its colour is the hue bar's hue at that lightness. A
 * slide tells the listeners with the colour, needClear false and propagate true.
 */
public class CutoutBrightnessSliderView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorChangeListener> listeners = new ArrayList<>();
    private RainBowSliderView rainBowSliderView;
    private int baseColor = Color.RED;
    private int color = Color.RED;
    private float curValue = 0.5f;

    public CutoutBrightnessSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4f);
        thumbPaint.setColor(Color.GRAY);
    }

    public void attachSliderView(RainBowSliderView sliderView) {
        rainBowSliderView = sliderView;
    }

    public void setRainBowSliderView(RainBowSliderView sliderView) {
        rainBowSliderView = sliderView;
    }

    public void addOnColorChangedListener(ColorChangeListener listener) {
        listeners.add(listener);
    }

    public int getColor() {
        return color;
    }

    public void setCurValue(float value) {
        curValue = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    /** Takes the colour as it is and tells the listeners with the given flags. */
    public void updateColor(int newColor, boolean needClear, boolean propagate) {
        baseColor = newColor;
        showColor(newColor, needClear, propagate);
    }

    /** Shows the colour and tells the listeners; the hue it was made from stays the base. */
    private void showColor(int newColor, boolean needClear, boolean propagate) {
        color = newColor;
        invalidate();
        for (ColorChangeListener listener : listeners) {
            listener.onColorChanged(newColor, needClear, propagate);
        }
    }

    void onHueChanged(int hueColor) {
        baseColor = hueColor;
        showColor(colorAtValue(), false, true);
    }

    private int colorAtValue() {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(baseColor, hsl);
        hsl[2] = 1f - curValue;
        return ColorUtils.HSLToColor(hsl);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float x = curValue * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setCurValue(event.getX() / Math.max(1, getWidth()));
        if (rainBowSliderView != null) {
            baseColor = rainBowSliderView.getHueColor();
        }
        showColor(colorAtValue(), false, true);
        return true;
    }
}
