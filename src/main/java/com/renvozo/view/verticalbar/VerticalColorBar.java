/*
 * Vertical seek bar whose track is an eight-stop color gradient and whose progress picks a color
 * from that gradient. While the user drags, onProgressChanged turns progress into a fraction and
 * blends a color with getColorAt and blendColor. It reports the color to the listener and posts a
 * popup swatch beside the bar at a height that follows the fraction. Releasing the touch dismisses
 * the popup on a later main-loop pass. The bar registers itself as its own seek bar listener, so
 * setting another listener through setOnSeekBarChangeListener replaces this behavior.
 */
package com.renvozo.view.verticalbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.renvozo.framework.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

public class VerticalColorBar extends VerticalSeekBar implements SeekBar.OnSeekBarChangeListener {
    public interface OnColorChangeListener {
        /**
         * colorChanged
         *
         * @param color color
         */
        void onColorChanged(int color);
    }

    private OnColorChangeListener colorChangeListener;
    /**
     * Popup and swatch view are created once in initPreviewPopup; showPreview does nothing while
     * either is null.
     */
    private PopupWindow previewPopup = null;
    private View previewView = null;
    private int previewWidth;
    private int previewHeight;
    /**
     * Vertical travel of the popup in pixels over the full 0-to-1 fraction.
     */
    private int maxHeight;
    /**
     * Places the popup's right edge to the left of the bar's left edge by the configured gap.
     */
    private int previewOffsetX;
    /**
     * Raises the popup by half its height plus the stroke width, relative to its drop-down
     * position.
     */
    private int previewOffsetY;

    private float[] positions;
    /**
     * Gradient stops in order along the bar; both getColorAt and the track shader read this array,
     * so a change affects both.
     */
    private final int[] colors = new int[] {
            Color.argb(255, 255, 7, 214),
            Color.argb(255, 1, 87, 254),
            Color.argb(255, 2, 255, 163),
            Color.argb(255, 1, 255, 55),
            Color.argb(255, 228, 255, 1),
            Color.argb(255, 252, 45, 1),
            Color.argb(255, 7, 0, 0),
            Color.argb(255, 255, 255, 255)
    };

    private int strokeWidth;
    private Paint strokePaint;
    private final RectF bounds = new RectF();
    private int cornerRadius;

    public VerticalColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VerticalColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Spaces the stops evenly: stop i sits at i/(n-1), and the last is pinned to exactly 1 so
     * rounding cannot leave it short of the end. With eight colors the step is 1/7, about 0.143.
     */
    private void initPositions() {
        if (colors != null) {
            int nonMaxColorsSize = colors.length;
            positions = new float[nonMaxColorsSize];
            for (int i = 0; i < nonMaxColorsSize; i++) {
                if (i == nonMaxColorsSize - 1) {
                    positions[i] = 1;
                } else {
                    positions[i] = (1.0f / (nonMaxColorsSize - 1)) * i;
                }
            }
        }
    }

    private void initViews() {
        initPositions();
        Resources resources = getResources();
        // Without resources nothing below runs, so the sizes stay zero and the drawable, popup and
        // stroke paint stay unset.
        if (resources == null) {
            return;
        }
        previewWidth = resources.getDimensionPixelSize(R.dimen.vertical_color_bar_preview_width);
        previewHeight = resources.getDimensionPixelSize(R.dimen.vertical_color_bar_preview_height);
        maxHeight = resources.getDimensionPixelSize(R.dimen.vertical_color_bar_max_height);
        strokeWidth = resources.getDimensionPixelSize(R.dimen.vertical_color_bar_stroke);
        previewOffsetX = -previewWidth -
                resources.getDimensionPixelSize(R.dimen.distance_between_vertical_bar_and_preview);
        previewOffsetY = -previewHeight / 2 -
                resources.getDimensionPixelSize(R.dimen.vertical_color_bar_stroke);
        // The factory rebuilds the gradient whenever the drawable is resized, so the gradient
        // always spans the current bounds from (0,0) to (width,height).
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height, colors, positions, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        cornerRadius = resources.getDimensionPixelSize(R.dimen.vertical_color_bar_radius);
        drawable.setCornerRadius(cornerRadius);
        drawable.setShaderFactory(shaderFactory);
        setProgressDrawable(drawable);
        // The bar listens to itself; VerticalSeekBar keeps this listener and calls its touch start
        // and stop methods.
        setOnSeekBarChangeListener(this);
        // Must run after previewWidth and previewHeight are read, because the popup is created
        // with those sizes.
        this.initPreviewPopup();
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
    }

    private void initPreviewPopup() {
        final View view = View.inflate(getContext(), R.layout.vertical_color_bar_preview_layout, null);
        previewView = view.findViewById(R.id.bar_preview_color);
        previewPopup = new SecurePopupWindow(view, previewWidth, previewHeight);
    }

    private void showPreview(final float fraction, int color) {
        if (previewPopup != null && previewView != null) {
            // The swatch's background must be a GradientDrawable; it is recolored in place.
            final GradientDrawable background = (GradientDrawable) previewView.getBackground();
            background.setColor(color);
            // An open popup is moved with update instead of being shown again. Example: fraction
            // 0.5 with maxHeight 400 places it 200 px higher than at fraction 0.
            if (previewPopup.isShowing()) {
                previewPopup.update(this,
                        previewOffsetX,
                        (int) (previewOffsetY - fraction * maxHeight),
                        previewWidth,
                        previewHeight);
                return;
            }
            // showAsDropDown positions the popup relative to the bar's bottom-left corner, so the
            // negative y offset lifts it up along the bar.
            previewPopup.showAsDropDown(this,
                    previewOffsetX,
                    (int) (previewOffsetY - fraction * maxHeight));
        }
    }

    public void dismissPreview() {
        // Posted so dismissal runs on the UI thread after pending work, such as a posted
        // showPreview. It is skipped when the hosting Activity is finishing or destroyed, and it
        // dismisses only when the context is an Activity.
        post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if (previewPopup != null) {
                        previewPopup.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Maps value linearly from [min, max] to [0, 1]; callers pass two distinct stop positions.
     */
    public float normalize(float value, float min, float max) {
        return (value - min) / (max - min);
    }

    /**
     * Finds the first stop at or above fraction and blends between that stop and the one before
     * it. Example with eight stops: 0.5 lies between 3/7 and 4/7, normalize gives 0.5, and colors
     * 3 and 4 are mixed equally. Fractions at or below 0 return the first color, and 1 or more
     * return the last.
     */
    public int getColorAt(float fraction) {
        if (fraction >= 1) {
            return colors[colors.length - 1];
        }
        for (int i = 0; i < positions.length; i++) {
            float position = positions[i];
            if (fraction <= position) {
                if (i == 0) {
                    return colors[0];
                }
                float startPosition = positions[i - 1];
                float range = normalize(fraction, startPosition, position);
                return blendColor(colors[i - 1], colors[i], range);
            }
        }
        return -1;
    }

    /**
     * Mixes each channel linearly with +0.5 rounding, and alpha is always 255. Example: red 1
     * toward 228 at ratio 0.5 gives 1 + (113.5 + 0.5) = 115.
     */
    public int blendColor(int fromColor, int toColor, float ratio) {
        int fromRed = Color.red(fromColor);
        int fromBlue = Color.blue(fromColor);
        int fromGreen = Color.green(fromColor);
        int red = (int) (fromRed + ((Color.red(toColor) - fromRed) * ratio + 0.5));
        int green = (int) (fromGreen + ((Color.green(toColor) - fromGreen) * ratio + 0.5));
        int blue = (int) (fromBlue + ((Color.blue(toColor) - fromBlue) * ratio + 0.5));
        return Color.argb(255, red, green, blue);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // VerticalSeekBar.onDraw leaves the canvas rotated and translated, so this outline is
        // drawn in the rotated space; that is why the height sets right and the width sets bottom.
        // The half-stroke inset keeps the stroke inside the view.
        float halfWidth = strokeWidth / 2.0f;
        bounds.left = halfWidth;
        bounds.top = halfWidth;
        bounds.right = getMeasuredHeight() - halfWidth;
        bounds.bottom = getMeasuredWidth() - halfWidth;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Only changes made while a touch is tracked produce a preview and a callback, so
        // setProgress from code outside a touch does not. ACTION_UP clears tracking before setting
        // progress, so that last position is not reported.
        if (isTracking()) {
            final float fraction = (float) progress / (float) getMax();
            final int color = getColorAt(fraction);
            // Posted so the popup is shown or moved on a later pass, while the listener below
            // still gets the color immediately.
            post(new Runnable() {
                @Override
                public void run() {
                    showPreview(fraction, color);
                }
            });

            final OnColorChangeListener listener = colorChangeListener;
            if (listener != null) {
                listener.onColorChanged(color);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Called by VerticalSeekBar on ACTION_UP.
        dismissPreview();

    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }
}
