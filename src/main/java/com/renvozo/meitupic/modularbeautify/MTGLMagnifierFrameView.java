/*
 * Draws the frame of a GL magnifier view: a filled circle, its stroked edge, and a small crosshair
 * at the center. The center, radius and paints come from the base class.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.renvozo.gl.basis.AbsMTGLMagnifierFrameView;

public class MTGLMagnifierFrameView extends AbsMTGLMagnifierFrameView {
    public MTGLMagnifierFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTGLMagnifierFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawMagnifierFrame(Canvas canvas) {
        // Nothing is drawn unless both paints are set.
        if (fillPaint != null && strokePaint != null) {
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            canvas.drawCircle(centerX, centerY, radius, strokePaint);
            // Crosshair through the center, a third of the radius on each side
            canvas.drawLine(centerX - radius / 3, centerY, centerX + radius / 3, centerY, strokePaint);
            // With radius 60, each arm reaches 20 pixels from the center.
            canvas.drawLine(centerX, centerY - radius / 3, centerX, centerY + radius / 3, strokePaint);
        }
    }
}
