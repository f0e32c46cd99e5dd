/*
 * Draws a filled circle over whatever the image view itself draws, centred in the view and as wide
 * as its shorter side, so the dot covers any image set on it.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** A "new" marker: a red dot filling the view, drawn over any image it is given. */
public class DotImageView extends AppCompatImageView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotImageView(Context context) {
        this(context, null);
    }

    public DotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.parseColor("#FD4965"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the circle paints over it.
        super.onDraw(canvas);
        // Half the shorter side keeps the circle inside the view: a 40 by 30 view gets a radius of
        // 15 centred at 20, 15.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, dotPaint);
    }
}
