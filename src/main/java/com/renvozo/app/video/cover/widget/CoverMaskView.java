/*
 * Paints its whole area with one translucent black rectangle, sized in onSizeChanged, to dim the
 * thumbnail strip.
 */
package com.renvozo.app.video.cover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 覆盖在底部栏上的半透明遮罩
 */
class CoverMaskView extends View {
    private Paint paint;
    private int maskWidth;
    private int maskHeight;

    public CoverMaskView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at alpha 0x80, about half opacity.
        paint.setColor(Color.parseColor("#80000000"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(
                0, 0, maskWidth, maskHeight, paint
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw uses these stored sizes, so nothing shows before the first size change.
        maskWidth = w;
        maskHeight = h;
    }
}
