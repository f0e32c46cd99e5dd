/*
 * Keeps progress clamped to 0..max, and each setter calls invalidate() so the next draw shows the
 * new value. onDraw insets an oval by padding and half the stroke, draws the optional disc or full
 * ring, then draws the reached arc on top. One Paint is reused for all of them, with its style and
 * colour reset before each shape, so the order of these steps matters.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a download's progress (0..100): the reached arc from twelve o'clock,
 * clockwise, over a surrounding path.
 */
public class CircleProgressBar extends View {

    /** No surrounding path is drawn. */
    public static final int PATH_NONE = 0;
    /** The surrounding path is a filled disc behind the ring. */
    public static final int PATH_FILL = 1;
    /** The surrounding path is the whole ring, in the surrounding colour, under the reached arc. */
    public static final int PATH_RING = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    /**
     * Nothing shown here changes max, so progress is clamped to 0..100 and the sweep is 3.6
     * degrees per unit.
     */
    private int max = 100;
    private int surroundingPathType = PATH_NONE;
    private int surroundingPathColor = Color.GRAY;
    private int reachedBarColor = Color.WHITE;
    private final float strokeWidth;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 2 dp, so on a density-3 screen the ring is 6 pixels wide.
        strokeWidth = 2f * context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(strokeWidth);
    }

    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0, so the sweep stays within one full turn.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setSurroundingPathType(int type) {
        surroundingPathType = type;
        invalidate();
    }

    public void setSurroundingPathColor(int color) {
        surroundingPathColor = color;
        invalidate();
    }

    public void setReachedBarColor(int color) {
        reachedBarColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // stroke inside the padded area.
        float half = strokeWidth / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        if (surroundingPathType == PATH_FILL) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(surroundingPathColor);
            canvas.drawOval(oval, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        if (surroundingPathType == PATH_RING) {
            paint.setColor(surroundingPathColor);
            canvas.drawOval(oval, paint);
        }
        paint.setColor(reachedBarColor);
        // -90 degrees is twelve o'clock, and progress 25 gives 360 * 25 / 100 = 90 degrees, a
        // quarter ring ending at three o'clock.
        canvas.drawArc(oval, -90f, 360f * progress / max, false, paint);
    }
}
