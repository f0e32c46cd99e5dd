/*
 * Draws a touch-guide overlay for a brush gesture: a dashed circle with four crosshair ticks at a
 * start point, and a solid circle with ticks at an end point. The end marker is joined to the
 * start by a white line with an arrowhead, and the same solid marker can also be drawn at the view
 * centre. Callers pass positions through setStartPoint and setFinalPoint, which store them and
 * request a redraw; the show flags only take effect on the next draw. Every marker is also gated
 * by rangeEnabled, set through setOperateEnable, and its size follows the pen size read from
 * GLSlimFaceActivity on every draw.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import screen.ScreenConfig;
import logging.Logger2;

/**
 * 展示一个手势指示view
 */

public class MTGLSlimFaceShowGestureView extends View {
    private Paint startPaint;
    private Paint endPaint;
    private Paint crossPaint;
    private Paint linePaint;
    private Paint maskPaint;

    /**
     * Recomputed on each onDraw as half the current pen size using integer division, so a pen size
     * of 41 gives 20.
     */
    private int radius = 0;

    /**
     * onDraw uses these values directly as canvas coordinates of this view, so callers must pass
     * view-local positions; the centre marker also overwrites the end pair.
     */
    private float startX, startY, endX, endY;
    private float angle;

    private boolean showStart = false, showEnd = false;
    private boolean openOnDrawFlag;
    /**
     * Public and read directly by onDraw; changing it does not itself request a redraw.
     */
    public boolean showCenter = false;
    private PathEffect dashEffect;

    private boolean rangeEnabled = true;




    public MTGLSlimFaceShowGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Returns the canvas rotation in degrees that turns the positive x axis to point from the end
     * point back toward the start, which onDraw uses to aim the arrowhead barbs.
     */
    private float computeAngle(float p1x, float p1y, float p2x, float p2y) {
        float diffx = p1x - p2x;
        float diffy = p1y - p2y;
        double distance = Math.sqrt(diffx * diffx + diffy * diffy);
        // diffx / distance is the sine of the offset; if the two points coincide distance is 0, asin gives NaN
        // and the method returns 0.
        float angle = (float) (Math.asin(diffx / distance) * 180 / Math.PI);

        float rotation = 0.0f;
        if (!Float.isNaN(angle)) {
            // Example: start (0,0) and end (10,0) give asin -90 and rotation = -180, pointing left toward
            // the start; end (0,10) gives rotation = -90, pointing up on the y-down canvas.
            if (diffx >= 0 && diffy <= 0) {
                // 第一象限
                rotation = angle - 90;
            } else if (diffx <= 0 && diffy <= 0) {
                // 第二象限
                rotation = angle - 90;
            } else if (diffx <= 0 && diffy >= 0) {
                // 第三象限
                rotation = -270 - angle;
            } else if (diffx >= 0 && diffy >= 0) {
                // 第四象限
                rotation = 90 - angle;
            }

        }
        return rotation;

    }

    private void initPaints() {
        // In the layout editor no paints are built; onDraw returns early in the same case, so the
        // null paints are never used there.
        if (isInEditMode()) {
            return;
        }

        // Dash pattern of 10 px on and 10 px off with a 1 px phase, applied only to the start
        // circle so it reads differently from the solid end circle.
        dashEffect = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);

        startPaint = new Paint();
        startPaint.setAntiAlias(true);
        startPaint.setPathEffect(dashEffect);
        startPaint.setColor(0xffa9a9a9);
        startPaint.setStyle(Paint.Style.STROKE);
        startPaint.setStrokeWidth(ScreenConfig.density * 2);


        endPaint = new Paint();
        endPaint.setAntiAlias(true);
        endPaint.setColor(0xffa9a9a9);
        endPaint.setStyle(Paint.Style.STROKE);
        endPaint.setStrokeWidth(ScreenConfig.density * 2);

        crossPaint = new Paint();
        crossPaint.setAntiAlias(true);
        crossPaint.setColor(0xffa9a9a9);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(ScreenConfig.density * 2);

        // Black at alpha 80 of 255, filled just inside each stroked outline to dim the area under
        // a marker.
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0xff000000);
        maskPaint.setAlpha(80);
        maskPaint.setStyle(Paint.Style.FILL);


        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ScreenConfig.density * 2);

    }

    private void setRangeEnable(boolean enable) {
        rangeEnabled = enable;
    }


    public void setShowEnd(boolean show) {
        showEnd = show;
    }

    public void setShowStart(boolean show) {
        showStart = show;
    }

    public void setFinalPoint(float x, float y) {
        endX = x;
        endY = y;

        Logger2.debug("test", "setFinalPoint x = " + x + "y = " + y);
        invalidate();
    }

    public void setStartPoint(float x, float y) {
        startX = x;
        startY = y;

        Logger2.debug("test", "setStartPoint x = " + x + "y = " + y);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Read on every pass, so a pen-size change shows on the next redraw without this view
        // being told.
        radius = GLSlimFaceActivity.getPenSize() / 2;
        if (showStart && rangeEnabled) {
            canvas.drawCircle(startX, startY, radius, startPaint);
            // The fill radius is one density unit smaller so the mask sits inside the
            // two-density-wide outline stroke.
            canvas.drawCircle(startX, startY, radius - ScreenConfig.density, maskPaint);

            // The four ticks form a gapped crosshair from one third to two thirds of the radius
            // out from the centre; with radius 20, integer math puts each tick between 6 and 13 px
            // from the centre.
            canvas.drawLine(startX - radius * 2 / 3, startY, startX - radius / 3, startY, crossPaint);
            canvas.drawLine(startX, startY - radius * 2 / 3, startX, startY - radius / 3, crossPaint);
            canvas.drawLine(startX + radius / 3, startY, startX + radius * 2 / 3, startY, crossPaint);
            canvas.drawLine(startX, startY + radius * 2 / 3, startX, startY + radius / 3, crossPaint);
        }

        if (showEnd && rangeEnabled) {
            canvas.drawCircle(endX, endY, radius, endPaint);
            canvas.drawCircle(endX, endY, radius - ScreenConfig.density, maskPaint);
            canvas.drawLine(endX - radius * 2 / 3, endY, endX - radius / 3, endY, crossPaint);
            canvas.drawLine(endX, endY - radius * 2 / 3, endX, endY - radius / 3, crossPaint);
            canvas.drawLine(endX + radius / 3, endY, endX + radius * 2 / 3, endY, crossPaint);
            canvas.drawLine(endX, endY + radius / 3, endX, endY + radius * 2 / 3, crossPaint);

            // The connecting line and arrowhead are drawn only with the end marker, since the
            // angle needs both points.
            canvas.drawLine(startX, startY, endX, endY, linePaint);

            angle = computeAngle(startX, startY, endX, endY);

            // Each barb is a 15 px segment along the rotated x axis from the end point; rotating
            // 30 degrees either side of the back-pointing angle spreads the two barbs into a V,
            // and save/restore keeps each rotation from affecting later drawing.
            canvas.save();
            canvas.rotate(angle + 30, endX, endY);
            canvas.drawLine(endX, endY, endX + 15, endY, linePaint);
            canvas.restore();

            canvas.save();
            canvas.rotate(angle - 30, endX, endY);
            canvas.drawLine(endX, endY, endX + 15, endY, linePaint);
            canvas.restore();
        }

        if (showCenter && rangeEnabled) {
            // The centre is written into endX and endY themselves, using integer halves of the
            // size, so after a pass with showCenter the stored end point is the view centre until
            // setFinalPoint is called again.
            endX = getWidth() / 2;
            endY = getHeight() / 2;
            canvas.drawCircle(endX, endY, radius, endPaint);
            canvas.drawCircle(endX, endY, radius - ScreenConfig.density, maskPaint);
            canvas.drawLine(endX - radius * 2 / 3, endY, endX - radius / 3, endY, crossPaint);
            canvas.drawLine(endX, endY - radius * 2 / 3, endX, endY - radius / 3, crossPaint);
            canvas.drawLine(endX + radius / 3, endY, endX + radius * 2 / 3, endY, crossPaint);
            canvas.drawLine(endX, endY + radius / 3, endX, endY + radius * 2 / 3, crossPaint);

        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOpenOnDrawMethod(boolean flag) {
        openOnDrawFlag = flag;
    }

    /**
     * Public entry to the private range switch; it only stores the flag, so the next redraw,
     * however it is triggered, applies it.
     */
    public void setOperateEnable(boolean rangeEnabled) {
        setRangeEnable(rangeEnabled);
    }
}
