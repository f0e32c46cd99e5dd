/*
 * Draws a selection frame around a rectangle and a thick filled bar along each side flagged as
 * adjustable. The renderer entry point draw2 and the Drawable entry point draw both end in
 * drawSideBrackets. draw takes the rectangle from the canvas clip bounds and the sides from the
 * four stored flags. Both paints are built once in the constructor, and the scratch rect is
 * overwritten on every call.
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

/**
 * 可操作侧指示框
 *
 */

public class BorderIndicatorDrawable extends Drawable implements PatchedWorldRenderer {
    private static final String TAG = BorderIndicatorDrawable.class.getSimpleName();
    private static final float sideOffset = DensityUtils.dpToPx(2.5f);
    private static final float strokeWidth = DensityUtils.dpToPx(3.0f);
    /**
     * Each bar straddles the frame's edge line, reaching innerOffset outward past the edge of b
     * and outerOffset inward. With 2.5dp and 3dp this gives 4dp inward and 1dp outward, so the bar
     * is 5dp thick.
     */
    private static final float outerOffset = sideOffset + strokeWidth / 2;
    private static final float innerOffset = sideOffset - strokeWidth / 2;
    private static final int indicatorColor = ContextCompat.getColor(BaseApplication
            .getBaseApplication(),
            R.color
                    .primary_red);

    /**
     * These side flags are read only by draw(); callers of draw2 pass the sides directly instead.
     */
    private boolean leftAlterable;
    private boolean topAlterable;
    private boolean rightAlterable;
    private boolean bottomAlterable;
    private Rect boundsRect;
    private Paint strokePaint;
    private Paint fillPaint;

    public BorderIndicatorDrawable() {
        boundsRect = new Rect();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true); // anti alias
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(indicatorColor);
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(indicatorColor);
    }

    @Override
    public void draw2(@NonNull Canvas c, @NonNull Rect b, boolean left, boolean top, boolean right, boolean bottom) {
        drawSideBrackets(c, b, left, top, right, bottom);
    }

    /**
     * 绘制边框，并在可操作的边上绘制指示条
     *
     * @param c
     * @param b
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void drawSideBrackets(@NonNull Canvas c, @NonNull Rect b, boolean left, boolean top,
                                 boolean right, boolean bottom) {
        boundsRect.set(b);
        // A stroke is centred on the rect's edge, so insetting by half the stroke width keeps the
        // whole frame inside b. For a 9px stroke the inset is 4px after truncation.
        int insetX = (int) (strokePaint.getStrokeWidth() / 2);
        boundsRect.inset(insetX, insetX);
        c.drawRect(boundsRect, strokePaint); // stroke
        if (left) {
            // Bars cover the middle 70% of the side. For a height of 200 the inset is 30, so the
            // left bar runs from top+30 to bottom-30; the other three sides repeat this along
            // their own axis.
            int inset = (int) (b.height() * 0.15f);
            c.drawRect(b.left - innerOffset, b.top + inset, b.left + outerOffset, b.bottom - inset, fillPaint);
        }
        if (top) {
            int inset = (int) (b.width() * 0.15f);
            c.drawRect(b.left + inset, b.top - innerOffset, b.right - inset, b.top + outerOffset, fillPaint);
        }
        if (right) {
            int inset = (int) (b.height() * 0.15f);
            c.drawRect(b.right - outerOffset, b.top + inset, b.right + innerOffset, b.bottom - inset, fillPaint);
        }
        if (bottom) {
            int inset = (int) (b.width() * 0.15f);
            c.drawRect(b.left + inset, b.bottom - outerOffset, b.right - inset, b.bottom + innerOffset, fillPaint);
        }
    }

    /**
     * Utilize {@link #draw2(Canvas, Rect, boolean, boolean, boolean, boolean)} and {@link #setBounds(int, int, int, int)}
     * instead
     * @param canvas
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        drawSideBrackets(canvas, canvas.getClipBounds(), leftAlterable, topAlterable, rightAlterable, bottomAlterable);
    }

    @Override
    public void setAlpha(int alpha) {
        // empty
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // empty
    }

    @Override
    public int getOpacity() {
        // Reports translucent because only the frame and bars are painted and the rest of the
        // bounds is left untouched.
        return PixelFormat.TRANSLUCENT;
    }
}
