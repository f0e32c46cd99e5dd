/*
 * Draws a red rectangular outline inside whatever rectangle it is given, using an anti-aliased
 * stroke paint. drawBorder stores the rectangle and draws it at once. draw() repeats the last
 * stored rectangle, so updateBounds or drawBorder must run first; until then the shape is drawn at
 * (0,0,0,0).
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import display.DensityUtils;

public class BorderDrawable extends Drawable {
    private static final String TAG = BorderDrawable.class.getSimpleName();

    /**
     * Both stroke values are static and are read once, when the class is first loaded. The color
     * also needs the application object from BaseApplication to exist at that point.
     */
    private static final float strokeWidth = DensityUtils.dp2px(3);
    private static final int strokeColor = ContextCompat
            .getColor(BaseApplication.getBaseApplication(), R.color.primary_red);

    private Rect bounds = new Rect();
    private Paint paint;

    public BorderDrawable() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
    }

    public void drawBorder(@NonNull Canvas canvas, @NonNull Rect clipBounds) {
        updateBounds(clipBounds);
        canvas.drawRect(bounds, paint);
    }

    public void updateBounds(@NonNull Rect clipBounds) {
        // The inset is half the stroke width, truncated to int, so the centred stroke lands inside
        // clipBounds; a 9px stroke gives an inset of 4.
        int borderInset = (int) (paint.getStrokeWidth() / 2);
        bounds.set(clipBounds);
        bounds.inset(borderInset, borderInset);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart);
    }

}
