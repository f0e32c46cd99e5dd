/*
 * Draws a bitmap clipped to a rounded rectangle inset by the padding, scaled to cover that
 * rectangle and centred, by painting with a BitmapShader whose local matrix maps the bitmap into
 * place. The constructor builds the shader and paint once, onBoundsChange recomputes the draw
 * rectangle and shader matrix whenever the bounds change, and draw fills the rectangle with that
 * paint. Until bounds are set the draw rectangle is empty, so nothing useful is drawn before the
 * first bounds change. The custom-path mode keeps the top corners rounded but makes the bottom
 * corners square.
 */
package com.renvozo.library.uxkit.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

@Deprecated
public class RoundedBitmapDrawable extends Drawable {
    protected final int padding;
    protected final BitmapShader shader;
    protected final float cornerRadius;
    protected final RectF bitmapRect;
    protected final RectF drawRect = new RectF();
    protected final Paint paint;
    private final Matrix shaderMatrix = new Matrix();
    private float scale = 1.0f;
    private float dx, dy;
    private int bitmapWidth, bitmapHeight;
    private boolean useCustomPath;
    private int strokeWidth = 0;

    /**
     * Delegates with useCustomPath false, so all four corners are drawn rounded by
     * Canvas.drawRoundRect.
     */
    public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius, int padding) {
        this(bitmap, cornerRadius, padding, false);
    }

    /**
     * Radii are clamped to the range zero to half the width or height, then the path starts on the
     * right edge just below the top-right corner and runs counter-clockwise. Example: a 100x60
     * rectangle with radius 80 clamps to rx 50 and ry 30, so the straight edge segments between
     * corners have length 0.
     */
    private static Path createRoundRectPath(RectF rectF, float rx, float ry, boolean add) {
        Path result = new Path();

        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = rectF.right - rectF.left;
        float height = rectF.bottom - rectF.top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        result.moveTo(rectF.right, rectF.top + ry);
        result.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        result.rLineTo(-widthMinusCorners, 0);
        result.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        result.rLineTo(0, heightMinusCorners);

        // With add true the bottom is traced as square corners: down the remaining ry, across the
        // full width, then back up ry, ending where the rounded branch would end.
        if (add) {
            result.rLineTo(0, ry);
            result.rLineTo(width, 0);
            result.rLineTo(0, -ry);

        } else {

            result.rQuadTo(0, ry, rx, ry);//bottom-left corner
            result.rLineTo(widthMinusCorners, 0);
            result.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        }

        result.rLineTo(0, -heightMinusCorners);

        result.close();//Given close, last lineto can be removed.

        return result;
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (!useCustomPath) {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);
        } else {
            // The path is rebuilt on every draw from the current drawRect; add is true, so only
            // the top corners are rounded.
            Path path = createRoundRectPath(drawRect, cornerRadius, cornerRadius, true);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // The padding is measured inside the bounds' own width and height, so left and top start
        // at the padding rather than at bounds.left; the second inset uses integer division of the
        // stroke width.
        drawRect.set(padding, padding, bounds.width() - padding, bounds.height() - padding);
        drawRect.inset(strokeWidth / 2, strokeWidth / 2);
        shaderMatrix.reset();
        dx = 0;
        dy = 0;
        // Compares aspect ratios by cross-multiplying instead of dividing. Example: a 200x100
        // bitmap in a 100x100 rect gives 20000 > 10000, so scale = 100/100 = 1 and dx = (100 -
        // 200) * 0.5 = -50, cropping 50 pixels from each side.
        if (bitmapWidth * drawRect.height() > drawRect.width() * bitmapHeight) {
            scale = drawRect.height() / bitmapHeight;
            dx = (drawRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = drawRect.width() / bitmapWidth;
            dy = (drawRect.height() - bitmapHeight * scale) * 0.5f;
        }
        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels and shifted by drawRect's origin so the scaled image
        // lines up with the padded rectangle.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + drawRect.left, (int) (dy + 0.5f) + drawRect.top);
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius, int padding, boolean useCustomPath) {
        this.cornerRadius = cornerRadius;
        this.padding = padding;
        this.useCustomPath = useCustomPath;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // CLAMP repeats the bitmap's edge pixels if the draw area reaches past the scaled image.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapRect = new RectF(padding, padding, bitmap.getWidth() - padding, bitmap.getHeight() - padding);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

}
