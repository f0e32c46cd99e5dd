/*
 * Paints an indeterminate progress drawing with one anti-aliased paint coloured from the theme's
 * colorControlActivated, leaving the shapes to subclasses. On each draw it applies the alpha, lets
 * the subclass adjust the paint, shifts the canvas to the bounds' corner and calls the subclass
 * with the bounds' size. While any of the subclass's animators is started, each draw asks for the
 * next one, so the drawing keeps redrawing until stop.
 */
package com.renvozo.library.uxkit.widget.mbp;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base of the indeterminate progress drawables: one paint in the theme's activated colour, the
 * drawing done in the subclass's own units over the bounds, and the subclass's animators run while
 * it is started.
 */
public abstract class AnalyticsWrapper extends Drawable implements Toggleable {

    /**
     * Empty until a subclass fills it; with none, isRunning is never true and nothing keeps
     * redrawing.
     */
    protected Animator[] animators = new Animator[0];
    /**
     * Only stored here, with a redraw on change, for subclasses to read.
     */
    protected boolean useLargeBounds;
    protected int alpha = 0xFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnalyticsWrapper(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlActivated});
        try {
            // Opaque black when the theme does not define the attribute.
            paint.setColor(a.getColor(0, 0xFF000000));
        } finally {
            a.recycle();
        }
    }

    public void setUseLargeBounds(boolean useLargeBounds) {
        if (this.useLargeBounds != useLargeBounds) {
            this.useLargeBounds = useLargeBounds;
            invalidateSelf();
        }
    }

    protected abstract void onPreparePaint(Paint paint);

    protected abstract void onDraw(Canvas canvas, int width, int height, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }
        paint.setAlpha(alpha);
        onPreparePaint(paint);
        // Translating lets subclasses draw from 0, 0 in a width by height area; restoreToCount
        // then also pops any saves the subclass left open.
        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        onDraw(canvas, bounds.width(), bounds.height(), paint);
        canvas.restoreToCount(count);
        if (isRunning()) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Any started animator counts as running, so a second start does not restart them.
        if (isRunning()) {
            return;
        }
        for (Animator animator : animators) {
            animator.start();
        }
        invalidateSelf();
    }

    @Override
    public void stop() {
        for (Animator animator : animators) {
            // end() moves each animator to its final values rather than freezing it where it was.
            animator.end();
        }
    }

    @Override
    public boolean isRunning() {
        for (Animator animator : animators) {
            if (animator.isStarted()) {
                return true;
            }
        }
        return false;
    }
}
