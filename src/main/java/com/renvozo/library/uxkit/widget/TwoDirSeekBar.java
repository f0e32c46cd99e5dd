package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose zero is its middle: the reached part is drawn from the middle of the track to
 * the thumb, to the left for values under max / 2 and to the right above it.
 */
public class TwoDirSeekBar extends SeekBar {

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoDirSeekBar(Context context) {
        this(context, null);
    }

    public TwoDirSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TwoDirSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reachedPaint.setColor(Color.parseColor("#FD4965"));
        reachedPaint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
    }

    public Drawable getSeekBarThumb() {
        return getThumb();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        if (max <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getHeight() / 2f;
        float middle = left + width / 2f;
        float reached = left + width * getProgress() / max;
        canvas.drawLine(middle, y, reached, y, reachedPaint);
    }
}
