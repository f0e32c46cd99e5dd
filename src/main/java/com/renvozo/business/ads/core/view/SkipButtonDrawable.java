/*
 * Draws the skip button's background as a half-transparent black rounded rectangle that fills the
 * bounds, with a fixed corner radius.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;

/**
 * 跳过按钮的背景 Drawable
 */
public class SkipButtonDrawable extends Drawable {

    private static final boolean DEBUG = Logger2.DEBUG;

    private static final String TAG = "MtbSkipButtonDrawable";

    private final float cornerRadius;

    /**
     * Alpha 127 of 255 makes the black roughly half transparent.
     */
    private static final int BACKGROUND_COLOR = Color.argb(Math.round(127.0f), 0, 0, 0);
    /**
     * 控件背景圆角半径
     */
    public SkipButtonDrawable(Context context) {
        // A 20dp radius is converted to pixels once, so corners keep the same physical size on
        // every density.
        cornerRadius = ActivityUtils.dipToPx(context, 20.0f);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (DEBUG) Logger2.logInfo(TAG, "draw");
        // 画跳过按钮的背景
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(BACKGROUND_COLOR);
        RectF rectF = new RectF(getBounds());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    /**
     * Alpha and color-filter requests have no effect; the fixed color is always drawn.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reported translucent because the fill color is partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        super.setBounds(bounds);
    }
}
