/*
 * Draws an image view with rounded corners. The view is rendered into an offscreen layer, and then
 * an alpha-only mask of a rounded rectangle is painted over it in DST_IN mode, which keeps only
 * the pixels under the mask. The mask is rebuilt from the measured size on size changes and on
 * setRadius.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvozo.framework.R;

public class RoundImageView extends AppCompatImageView {

    private int radius = 0;
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private RectF bounds;
    private PorterDuffXfermode xfermode;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            // The iv_radius attribute in pixels; 0 when it is absent.
            radius = typedArray.getDimensionPixelOffset(R.styleable.RoundImageView_iv_radius, 0);
            typedArray.recycle();
        }
    }

    /**
     * Nothing is built while the measured size is zero, so draw then shows the image without
     * rounding.
     */
    private void buildMask() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (width == 0 || height == 0) {
            return;
        }

        maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas maskCanvas = new Canvas(maskBitmap);
        // Only the alpha of the ALPHA_8 bitmap matters: the white fill becomes fully opaque inside
        // the rounded rectangle and stays transparent outside it.
        maskCanvas.drawRoundRect(bounds, radius, radius, maskPaint);
    }

    private void initPaint() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.WHITE);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    @Override
    public void draw(Canvas canvas) {
        // The separate layer makes DST_IN cut only this view's own pixels rather than whatever is
        // already drawn beneath it.
        int saveCounts = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);

        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            // The mode is set only for the mask draw and cleared afterwards, so buildMask later
            // draws with a plain paint.
            maskPaint.setXfermode(xfermode);
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            maskPaint.setXfermode(null);
        }
        canvas.restoreToCount(saveCounts);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, w, h);
        buildMask();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        buildMask();
        invalidate();
    }
}
