/*
 * Erases rectangular areas of this view: onDraw draws every rectangle from setRects with a
 * PorterDuff CLEAR transfer mode, which makes the covered pixels fully transparent whatever the
 * paint colour is, so the yellow set on the paint never shows. setRects replaces the list and
 * invalidates, so the next draw uses the new rectangles.
 */
package com.renvozo.app.meitucamera.mengqiqi.remold;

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
     * Held by reference, not copied; a null list makes onDraw skip drawing.
     */
    private List<RectF> rects=new ArrayList<>();

    private Paint paint = new Paint();
    private Xfermode xfermode=new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

    }

    public void setRects(List<RectF> rects){
        this.rects = rects;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (rects!=null){
            paint.setXfermode(xfermode);
            paint.setColor(Color.YELLOW);
            for (RectF rect : rects) {
                canvas.drawRect(rect,paint);
            }
            // Resetting the mode after the loop leaves the shared paint in its normal state for
            // later use.
            paint.setXfermode(null);
        }
    }
}
