/*
 * Draws a rule-of-thirds overlay: two vertical and two horizontal translucent white lines split
 * the view into nine equal cells. The stroke width comes from a framework dimension resource, and
 * touch handling is left to the default View behavior.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.framework.R;

public class CustomGridView extends View{
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CustomGridView(Context context, AttributeSet attrs){
        super(context, attrs);
        float lineStroke = getResources().getDimension(R.dimen.lineStroke);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(lineStroke);
        gridPaint.setStyle(Paint.Style.STROKE);
        // An alpha of 0x4d out of 0xff gives the lines about 30% opacity.
        gridPaint.setAlpha(0x4d);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        canvas.save();
        float startX = 0;
        float startY = 0;
        float width = this.getMeasuredWidth();
        float height = this.getMeasuredHeight();
        // With startX and startY fixed at 0, the lines fall at one and two thirds of the measured
        // size; a 900px-wide view gets vertical lines at x=300 and x=600.
        float firstStartX = startX + (width - startX) / 3;
        canvas.drawLine(firstStartX, startY, firstStartX, height, gridPaint);
        float secondStartX = startX + (width - startX) / 3 * 2;
        canvas.drawLine(secondStartX, startY, secondStartX, height, gridPaint);

        float firstStartY = startY + (height - startY) / 3;
        canvas.drawLine(startX, firstStartY, width, firstStartY, gridPaint);
        float secondStartY = startY + (height - startY) / 3 * 2;
        canvas.drawLine(startX, secondStartY, width, secondStartY, gridPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
