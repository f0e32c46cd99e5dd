/*
 * Previews the pen size as a translucent circle with a white outline at the view's centre. The
 * circle is shown and hidden by showPenPreview and hidePenPreview, which redraw. setPenSize only
 * stores values, so a new size appears at the next draw.
 */
package com.renvozo.modularbeautify.abdomen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class PenSizeView extends View {

    private Paint fillPaint;
    private Paint strokePaint;

    private float penX = 0;
    private float penY = 0;

    private float penSize = 0;

    private boolean previewVisible = false;

    public PenSizeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PenSizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(4f);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 0x64 is 100 of 255, roughly 39 % opaque.
        fillPaint.setColor(0x64FFFFFF);
        fillPaint.setAntiAlias(true);
    }

    public void hidePenPreview() {
        previewVisible = false;
        invalidate();
    }

    public void showPenPreview() {
        previewVisible = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewVisible) {
            canvas.drawCircle(penX, penY, penSize / 2, fillPaint);
            canvas.drawCircle(penX, penY, penSize / 2, strokePaint);
        }
    }

    public void setPenSize(float penSize) {
        // The centre comes from the current size: before layout it is 0,0, and integer division
        // drops the half pixel, e.g. a width of 1081 gives 540.
        this.penX = getWidth() / 2;
        this.penY = getHeight() / 2;
        // No invalidate here, so a change shows at the next draw, e.g. after showPenPreview.
        this.penSize = penSize;
    }
}
