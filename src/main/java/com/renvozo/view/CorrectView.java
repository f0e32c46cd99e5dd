/*
 * Draws a rule-of-thirds grid over a crop rectangle centered in the view. setCropSize stores the
 * crop area, the image size and the first aspect ratio value, works out the scale that fits the
 * whole image inside the area, then builds the rectangle from the fitted image size times that
 * factor, capped at the area. onDraw clips to the rectangle and draws its border and two vertical
 * and two horizontal lines only while the grid is visible.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.framework.R;

public class CorrectView extends View {

    public void setCropSize(int bitmapWidth, int bitmapHeight, int width, int height, float[] aspectRatio) {
        cropAreaWidth = width;
        cropAreaHeight = height;

        imageWidth = bitmapWidth;
        imageHeight = bitmapHeight;

        // Only the first element is read, so the array needs at least one entry.
        this.aspectRatio = aspectRatio[0];

        updateScale();
        updateCropRect();
    }

    private RectF cropRect = null;

    private float cropAreaWidth;
    private float cropAreaHeight;

    private float imageWidth;
    private float imageHeight;

    private float aspectRatio;

    private float scale;

    private Paint gridPaint = null;

    private boolean gridVisible = false;

    public CorrectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float strokeWidth = (float) getResources().getDimension(R.dimen.lineStroke);

        // 77 of 255 alpha, roughly 30% opacity for the grid.
        int alphaValue = 77;
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAlpha(alphaValue);
        // With 1 the rectangle covers the fitted image until setCropSize supplies another value.
        aspectRatio = (float) 1;
        cropRect = new RectF();
    }

    private void updateScale() {
        // Example: area 1000x800 and image 4000x3000 give min(0.25, 0.2667) = 0.25, a fitted size
        // of 1000x750.
        scale = Math.min(cropAreaWidth / imageWidth, cropAreaHeight / imageHeight);
    }

    public boolean updateCropRect() {
        float bitmapWidth = imageWidth * scale;
        float bitmapHeight = imageHeight * scale;

        // The factor scales width and height alike rather than setting a width-to-height ratio;
        // with 0.8 the example above gives 800x600.
        float cropWidth = bitmapWidth * aspectRatio;
        float cropHeight = bitmapHeight * aspectRatio;
        if (cropWidth >= cropAreaWidth) {
            cropWidth = cropAreaWidth;
        }
        if (cropHeight >= cropAreaHeight) {
            cropHeight = cropAreaHeight;
        }

        // Centered in the area: the 800x600 example becomes left 100, top 100, right 900, bottom
        // 700.
        cropRect = new RectF(cropAreaWidth / 2.0f - cropWidth / 2.0f, cropAreaHeight / 2.0f - cropHeight / 2.0f, cropAreaWidth / 2.0f + cropWidth / 2.0f, cropAreaHeight / 2.0f + cropHeight / 2.0f);

        // Returns true in every case.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Clipping to the rectangle trims the half of the border stroke that falls outside it.
        canvas.clipRect(cropRect);
        float l = cropRect.left;
        float r = cropRect.right;
        float t = cropRect.top;
        float b = cropRect.bottom;
        if (gridVisible) {
            canvas.drawRect(cropRect, gridPaint);
            // Lines at one and two thirds of the width, then below at one and two thirds of the
            // height.
            canvas.drawLine(l + ((r - l) / 3.0f), t, l + ((r - l) / 3.0f), b, gridPaint);
            canvas.drawLine(l + ((r - l) / 3.0f) * 2, t, l + ((r - l) / 3.0f) * 2, b, gridPaint);
            canvas.drawLine(l, t + ((b - t) / 3.0f), r, t + ((b - t) / 3.0f), gridPaint);
            canvas.drawLine(l, t + ((b - t) / 3.0f) * 2, r, t + ((b - t) / 3.0f) * 2, gridPaint);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 设置grid是否可视
     *
     * @param visible
     */
    public void setVisible(boolean visible) {
        gridVisible = visible;
        // Redraws so the grid appears or disappears at once.
        invalidate();
    }
}
