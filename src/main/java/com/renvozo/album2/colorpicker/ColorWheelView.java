/*
 * Draws a hue and saturation disc and keeps the picked point as an HSV triple whose value is held
 * at 1. A touch or setColor updates that triple, derives color from it and redraws the marker; a
 * touch always notifies the listeners, while setColor does so only on request.
 */
package com.renvozo.album2.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import touch.color.ColorChangeListener;
import touch.color.ColorSelector;

/**
 * Hue and saturation wheel: the angle picks the hue, the distance from the centre the saturation,
 * at full brightness. Listeners hear each change.
 */
public class ColorWheelView extends View implements ColorSelector {

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorChangeListener> listeners = new ArrayList<>();
    /**
     * Hue in degrees 0..360, saturation 0..1 and value fixed at 1; it starts at white, matching
     * color.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int color = Color.WHITE;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
        markerPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f, r = Math.max(1f, Math.min(cx, cy));
        int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        // The white layer fades from opaque at the centre to transparent at the rim and is drawn
        // over the hue sweep, so the centre is white (saturation 0) and the rim shows pure hues.
        // The radius is at least 1 because RadialGradient rejects a radius of zero.
        Shader white = new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, wheelPaint);
        // The hue is negated because screen y grows downwards, so a rising hue moves the marker
        // counterclockwise, matching the angle taken from touches.
        double angle = Math.toRadians(-hsv[0]);
        canvas.drawCircle(cx + (float) (Math.cos(angle) * hsv[1] * r), cy + (float) (Math.sin(angle) * hsv[1] * r), 12f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.max(1f, Math.min(cx, cy));
        float dx = event.getX() - cx, dy = event.getY() - cy;
        // dy is negated so angles run counterclockwise: a touch straight above the centre gives
        // atan2(r, 0) = 90 degrees, and one straight below gives -90, which becomes 270.
        float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        // Saturation is distance over radius, capped at 1, so a touch outside the disc picks the
        // rim colour.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / r);
        hsv[2] = 1f;
        color = Color.HSVToColor(hsv);
        invalidate();
        notifyListeners(true);
        return true;
    }

    /**
     * Moves the marker to the hue and saturation of the colour; listeners hear it when notify is set.
     */
    public void setColor(int color, boolean notify) {
        Color.colorToHSV(color, hsv);
        // Brightness is dropped to 1: a dark red passed in moves the marker to pure red, and
        // getColor returns that full-value colour.
        hsv[2] = 1f;
        this.color = Color.HSVToColor(hsv);
        invalidate();
        if (notify) {
            notifyListeners(false);
        }
    }

    private void notifyListeners(boolean fromTouch) {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (ColorChangeListener listener : new ArrayList<>(listeners)) {
            listener.onColorChanged(color, true, fromTouch);
        }
    }

    @Override
    public void addColorListener(ColorChangeListener listener) {
        // A listener that is already registered is not added twice, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeColorListener(ColorChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getColor() {
        return color;
    }
}
