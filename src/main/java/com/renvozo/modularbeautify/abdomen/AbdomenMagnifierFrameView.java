/*
 * Draws the magnifier frame as a filled, outlined circle with a small crosshair at its centre,
 * using the base class's paints and geometry.
 */
package com.renvozo.modularbeautify.abdomen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.renvozo.gl.basis.AbsMTGLMagnifierFrameView;

public class AbdomenMagnifierFrameView extends AbsMTGLMagnifierFrameView {
    public AbdomenMagnifierFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbdomenMagnifierFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawMagnifierFrame(Canvas canvas) {
        // The base paints may not exist yet; the frame is then skipped.
        if (fillPaint == null || strokePaint == null) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);
        // Each crosshair arm reaches a third of the radius from the centre, e.g. radius 90 gives a
        // 60-pixel line.
        canvas.drawLine(centerX - radius / 3, centerY, centerX + radius / 3, centerY, strokePaint);
        canvas.drawLine(centerX, centerY - radius / 3, centerX, centerY + radius / 3, strokePaint);
    }
}
