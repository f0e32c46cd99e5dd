/*
 * Draws a string as a filled path, sized to the bounds' height and centred in them. The text
 * colour comes from a state list resolved against the drawable state, with its alpha kept in a
 * separate field, and a caller's color filter wins over the filter built from the tint list and
 * mode. State changes re-resolve colour and tint, and each draw rebuilds the path.
 */
package app.icons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class IconTextDrawable extends Drawable {

    /**
     * Application context, used only to resolve colour resources.
     */
    private Context context = null;

    private String text;

    private Paint paint;
    private Path textPath;
    private RectF textBounds;

    /**
     * -1 reports no intrinsic size until setIntrinsicSize is called.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    private ColorStateList textColor;
    private int alpha = 255;

    private ColorFilter colorFilter;
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorFilter tintFilter;

    public IconTextDrawable(Context context) {
        this.context = context.getApplicationContext();
        initPaint();
    }

    public IconTextDrawable(Context context, String text) {
        this.context = context.getApplicationContext();
        this.text = text;
        initPaint();
    }

    private void centerPath(Rect bounds) {
        // Centres the path's bounding box on the bounds: for bounds 0,0,100,100 and text bounds
        // left 10, top 20, 40 wide, 60 tall, dx = 50 - 20 - 10 = 20 and dy = 50 - 30 - 20 = 0.
        float dx = bounds.centerX() - textBounds.width() / 2 - textBounds.left;
        float dy = bounds.centerY() - textBounds.height() / 2 - textBounds.top;
        textPath.offset(dx, dy);
    }

    private void updatePath(Rect bounds) {
        // Text size equals the bounds' height and the baseline sits at that height; centre
        // alignment places the path around x 0 until centerPath moves it.
        paint.setTextSize(bounds.height());
        paint.getTextPath(text, 0, text.length(), 0, bounds.height(), textPath);
        textPath.computeBounds(textBounds, true);
    }

    private PorterDuffColorFilter createTintFilter(ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null)
            return null;

        // Uses the colour for the current state, or transparent if the list has none for it.
        int color = tint.getColorForState(getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }

    public void setTextColor(@ColorInt int color) {
        textColor = ColorStateList.valueOf(color);
        applyTextColor();
    }

    @Override
    public void clearColorFilter() {
        colorFilter = null;
        invalidateSelf();
    }

    public void setTextColorList(ColorStateList colors) {
        textColor = colors;
        applyTextColor();
    }

    @Override
    public int getOpacity() {
        // An active filter means translucent; otherwise only alpha 0 gives TRANSPARENT and any
        // other alpha, even 255, reports TRANSLUCENT.
        boolean translucent = tintFilter != null || paint.getColorFilter() != null;
        if (translucent)
            return PixelFormat.TRANSLUCENT;

        int alpha = getAlpha();
        switch (alpha) {
            case 0:
                return PixelFormat.TRANSPARENT;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (text == null)
            return;

        Rect bounds = getBounds();
        // Rebuilding the path on each draw picks up text, typeface and bounds changes.
        updatePath(bounds);
        centerPath(bounds);
        textPath.close();

        paint.setAlpha(alpha);
        // The caller's color filter takes precedence over the tint filter.
        paint.setColorFilter(colorFilter != null ? colorFilter : tintFilter);

        canvas.drawPath(textPath, paint);
    }

    public void setTextColorRes(@ColorRes int colorRes) {
        ColorStateList list = ContextCompat.getColorStateList(context, colorRes);
        if (list != null) {
            textColor = list;
            applyTextColor();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    public void setTextWithTypeface(String text, Typeface typeface) {
        this.text = text;
        paint.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    public void setIntrinsicSize(@Dimension(unit = Dimension.PX) int width,
                                 @Dimension(unit = Dimension.PX) int height) {
        intrinsicWidth = width;
        intrinsicHeight = height;
        // Bounds are set to the same size at the origin, which runs onBoundsChange when they
        // differ.
        setBounds(0, 0, width, height);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    public void applyTextColor() {
        // Falls back to the list's default colour when the current state has no entry.
        int color = textColor.getColorForState(getState(), textColor.getDefaultColor());
        // RGB goes to the paint at full alpha and the alpha goes through setAlpha: 0x80FF0000
        // gives paint colour 0xFFFF0000 and alpha 128.
        int rgb = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));

        boolean changed = false;
        if (rgb != paint.getColor()) {
            paint.setColor(rgb);
            changed = true;
        }

        int alpha = Color.alpha(color);
        // setAlpha invalidates by itself; otherwise only a colour change invalidates.
        if (alpha != this.alpha)
            setAlpha(alpha);
        else if (changed)
            invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Re-centres the current path for the new bounds; draw rebuilds it at the new size.
        centerPath(bounds);
        textPath.close();
        super.onBoundsChange(bounds);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean flag = false;
        // getState() already returns the new state here, so the colour and tint resolve against
        // it.
        if (textColor != null && textColor.isStateful()) {
            applyTextColor();
            flag = true;
        }

        if (tintList != null && tintMode != null) {
            flag = true;
            tintFilter = createTintFilter(tintList, tintMode);
            invalidateSelf();
        }

        // True when the colour list is stateful or a tint is set, so the caller redraws.
        return flag;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        // Reports a change, even for an unchanged state set, while the text colour is stateful or
        // any filter is present.
        boolean changed = super.setState(stateSet);
        if (!changed && textColor != null && textColor.isStateful())
            changed = true;

        if (!changed && colorFilter != null)
            changed = true;

        if (!changed && tintFilter != null)
            changed = true;

        return changed;
    }

    @Override
    public void setTint(int color) {
        setTintList(ColorStateList.valueOf(color));
    }

    @Override
    public void setTintList(ColorStateList tint) {
        tintList = tint;
        // The filter is rebuilt at once for the current state; a null list clears it.
        tintFilter = createTintFilter(tint, tintMode);
        invalidateSelf();
    }

    @Override
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        tintFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setAntiAlias(true);

        textPath = new Path();
        textBounds = new RectF();

        textColor = ColorStateList.valueOf(Color.BLACK);
    }

}
