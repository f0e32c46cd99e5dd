/*
 * Punches holes in its own drawing: onDraw paints every rectangle in the list with the PorterDuff
 * CLEAR mode, wiping the canvas pixels there, including any background already drawn. setRects
 * replaces the list and asks for a redraw.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MaskView extends View {
    /**
     * Starts empty, so no rectangle is cleared until setRects is called.
     */
    private List<RectF> rects = new ArrayList<>();
    private Paint paint = new Paint();
    private Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps the caller's list itself, so later changes to it show on the next redraw; null is
     * allowed and skips drawing.
     */
    public void setRects(List<RectF> rects) {
        this.rects = rects;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rects == null) return;
        paint.setXfermode(clearMode);
        // The color has no effect under CLEAR, which ignores the source and zeroes the
        // destination.
        paint.setColor(Color.YELLOW);
        for (RectF rect : rects) {
            canvas.drawRect(rect, paint);
        }
        // Resetting the mode leaves the paint in normal mode for any later use.
        paint.setXfermode(null);
    }
}
