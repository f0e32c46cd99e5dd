/*
 * Image view that draws three text labels at fixed fractions of the displayed image. On the first
 * draw after a size change, it reads the image matrix scale, works out the scaled image size and a
 * horizontal centering offset, and places the labels and the text size from those. Later draws
 * reuse the stored positions. The constructor sets up the paints: the area label is white and
 * centered, the original label is gray and right-aligned, and the taller label is gray with
 * default alignment.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeightenTipsImageView extends ImageView {
    private Paint originalLabelPaint;
    private Paint areaLabelPaint;
    private Paint tallerLabelPaint;
    private String originalLabel;
    private String tallerLabel;
    private String areaLabel;
    private boolean labelsPositioned = false;

    private PointF originalLabelPos;
    private PointF tallerLabelPos;
    private PointF areaLabelPos;

    public HeightenTipsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalLabel = context.getString(R.string.meitu_height__label_original);
        tallerLabel = context.getString(R.string.meitu_height__label_taller);
        areaLabel = context.getString(R.string.meitu_height__area_indicate);
        originalLabelPaint = new Paint();
        originalLabelPaint.setAntiAlias(true);
        // Copied before the gray color is set, so only anti-aliasing carries over.
        areaLabelPaint = new Paint(originalLabelPaint);
        areaLabelPaint.setColor(Color.WHITE);
        areaLabelPaint.setTextAlign(Paint.Align.CENTER);

        originalLabelPaint.setColor(0xffa8a8a8);
        // Copied after the gray color but before right alignment, so it stays gray with default
        // alignment.
        tallerLabelPaint = new Paint(originalLabelPaint);
        originalLabelPaint.setTextAlign(Paint.Align.RIGHT);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Positions are computed once per size; changing only the drawable does not recompute
        // them.
        if (!labelsPositioned) {
            if (getWidth() == 0 || getHeight() == 0 || getDrawable() == null || getDrawable().getBounds() == null) {
                return;
            }
            int width = getDrawable().getBounds().width();
            int height = getDrawable().getBounds().height();
            Matrix m = getImageMatrix();
            // Only the first nine entries are filled: index 0 is the X scale and index 4 the Y
            // scale. The translation is not read, so the labels assume a horizontally centered
            // image that starts at the top.
            float[] values = new float[10];
            m.getValues(values);
            float sx = values[0];
            float sy = values[4];
            float scaledWidth = width * sx;
            float scaledHeight = height * sy;
            // A zero scale or an empty drawable leaves the flag unset, so the next draw tries
            // again.
            if (scaledWidth == 0 || scaledHeight == 0) {
                return;
            }
            // Example: a view 1080 wide with the image scaled to 900 gives an offset of 90. The
            // original label then ends at 900*0.23+90 = 297, with a text size of 900*0.0445 ≈ 40.
            float offsetX = (getWidth() - scaledWidth) / 2f;
            if(originalLabelPos==null) {
                originalLabelPos = new PointF();
            }
            if(tallerLabelPos==null) {
                tallerLabelPos = new PointF();
            }
            if(areaLabelPos==null) {
                areaLabelPos = new PointF();
            }

            originalLabelPos.x = scaledWidth * 0.230f + offsetX;
            originalLabelPos.y = scaledHeight * 0.733f;

            float textSize = scaledWidth * 0.0445f;
            originalLabelPaint.setTextSize(textSize);

            tallerLabelPos.x = scaledWidth * 0.800f + offsetX;
            tallerLabelPos.y = originalLabelPos.y;
            tallerLabelPaint.setTextSize(textSize);

            areaLabelPos.x = scaledWidth / 2f + offsetX;
            areaLabelPos.y = scaledHeight * 0.502f;
            areaLabelPaint.setTextSize(textSize);


            labelsPositioned = true;
        }
        if (originalLabelPos != null) {
            canvas.drawText(originalLabel, originalLabelPos.x, originalLabelPos.y, originalLabelPaint);
        }
        if (tallerLabelPos != null) {
            canvas.drawText(tallerLabel, tallerLabelPos.x, tallerLabelPos.y, tallerLabelPaint);
        }
        if (areaLabelPos != null) {
            canvas.drawText(areaLabel, areaLabelPos.x, areaLabelPos.y, areaLabelPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Makes the next onDraw recompute the positions for the new size.
        labelsPositioned = false;
    }
}
