/*
 * Custom view that draws a round color swatch centered in its bounds, with every radius taken from
 * the view's width. When showThumb is on, it draws a ring in the stroke color with a smaller dot
 * at a quarter of the width; when off, it draws one full disc. A bitmap set through setThumb
 * replaces the color fill with a scaled image shader. A nonzero outer-circle color adds a ring,
 * and every mode finishes with a faint thin border. setShowThumb is the only setter that calls
 * invalidate().
 */
package com.renvozo.library.uxkit.widget.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import display.DensityUtils;

/**
 * 彩妆的色板view
 */
public class ColorPickerView extends View {
    //边框宽度2dp
    private static final int STROKE_WIDTH = DensityUtils.dpToPxInt(2F);

    /**
     * Used for the faint border and for the outer ring when showThumb is off.
     */
    private static final int BORDER_WIDTH = DensityUtils.dpToPxInt(0.5F);
    private int outCircleColor;
    private Paint strokePaint;
    private Paint innerPaint;
    private Paint innerHollowPaint;
    private Paint borderPaint;
    private Paint thumbPaint;
    private Paint outCirclePaint;
    private boolean innerHollow = false;
    /**
     * Applied to the canvas on every draw, so circles and the bitmap shader are anti-aliased and
     * filtered.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private boolean showThumb = false;

    public boolean hasOutCircleColor() {
        // A color of 0 (fully transparent) counts as no outer ring.
        return outCircleColor != 0;
    }

    public void setShowThumb(boolean showThumb) {
        this.showThumb = showThumb;
        invalidate();
    }

    /**
     * Only the XML-inflation constructor exists; the swatch starts out white.
     */
    public ColorPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerHollowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        outCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outCirclePaint.setStyle(Paint.Style.STROKE);
        // Faint, low-alpha black outline.
        borderPaint.setColor(Color.parseColor("#10000000"));
        innerHollowPaint.setStyle(Paint.Style.STROKE);
        // Integer division: a 5 px stroke gives a 2 px hollow stroke.
        innerHollowPaint.setStrokeWidth(STROKE_WIDTH / 2);

        setColor(Color.WHITE);
    }

    /**
     * The stroke ring and both inner paints are updated; the caller must invalidate for the change
     * to show.
     */
    public void setColors(@ColorInt int strokeColor, @ColorInt int color) {
        strokePaint.setColor(strokeColor);
        innerPaint.setColor(color);
        innerHollowPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (showThumb) {
            // For a width of 100 and a 6 px stroke, the ring radius is 44; the stroke extends to
            // 47, which stays inside the 50 px half-width. The dot radius is 25.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, strokePaint);
            if (thumbPaint != null) {
                // When a thumb is set, it replaces the dot and no outer ring is drawn.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 4), thumbPaint);
            } else {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 4, innerHollow ? innerHollowPaint : innerPaint);
                if (hasOutCircleColor()) {
                    // One paint serves both modes at different widths, so its width is reset on
                    // every draw.
                    outCirclePaint.setStrokeWidth(STROKE_WIDTH);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, outCirclePaint);
                }
            }
        } else {
            if (thumbPaint != null) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, thumbPaint);
            } else {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, innerPaint);
                if (hasOutCircleColor()) {
                    outCirclePaint.setStrokeWidth(BORDER_WIDTH);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, outCirclePaint);
                }
            }
        }

        // Drawn last, on top of everything, at the ring radius.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - STROKE_WIDTH, borderPaint);
    }

    /**
     * 设置外圈的颜色
     */
    public void setAddDefaultOutCircleColor(int outCircleColor) {
        this.outCircleColor = outCircleColor;
        outCirclePaint.setColor(outCircleColor);
    }

    public void setColor(@ColorInt int color) {
        setColors(color, color);
    }

    public void setInnerColor(int colorWithoutAlpha) {
        // Only the filled paint changes; the hollow paint keeps its previous color.
        innerPaint.setColor(colorWithoutAlpha);
    }

    public void setInnerHollow(boolean hollow) {
        // The change shows only on the next redraw.
        innerHollow = hollow;
    }

    public void setThumb(Bitmap bitmap) {
        if (bitmap != null) {
            float size = DensityUtils.dpToPx(36.0F);
            // Scales the shorter bitmap side to 36 dp; for example, 72 px over 108 px gives 1.5 at
            // a density of 3.
            float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            // The shader is anchored at the view's top-left corner, and CLAMP repeats the edge
            // pixels beyond the bitmap.
            BitmapShader bitmapShade = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapShade.setLocalMatrix(matrix);

            thumbPaint = new Paint();
            thumbPaint.setShader(bitmapShade);
        } else {
            // A null bitmap brings back the color fill.
            thumbPaint = null;
        }
    }


}
