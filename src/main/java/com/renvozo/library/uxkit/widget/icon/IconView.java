/*
 * A plain view that draws a single icon-font glyph, named by the icons attribute, filling the area
 * inside its padding. The glyph drawable is built once in the constructor. The setters change its
 * text or color afterwards and call invalidate so onDraw repaints it. drawableStateChanged passes
 * the view's drawable state on to the glyph, so a state-dependent color list can take effect.
 */
package com.renvozo.library.uxkit.widget.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvozo.framework.R;

import app.icons.IconFontHolder;
import app.icons.IconTextDrawable;

public class IconView extends View {

    private Rect bounds = new Rect();
    private IconTextDrawable icon;
    private String iconName;
    /**
     * Null when icon_color is not set, in which case createIcon applies no color list.
     */
    private ColorStateList iconColor;

    public IconView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Icons);
        iconName = a.getString(R.styleable.Icons_icons);
        iconColor = a.getColorStateList(R.styleable.Icons_icon_color);
        a.recycle();
        // Needs iconName and iconColor already read, since createIcon uses both.
        createIcon();
        if (isInEditMode()) {
            return;
        }
    }

    private void createIcon() {
        icon = new IconTextDrawable(getContext());
        icon.setTextWithTypeface(iconName, IconFontHolder.getInstance().getIconTypeface());
        if (iconColor != null) {
            icon.setTextColorList(iconColor);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean stateChanged = false;
        // The boolean from setState decides whether a repaint is needed, so an unchanged state
        // costs no redraw.
        if (icon.setState(getDrawableState())) {
            stateChanged = true;
        }
        if (stateChanged) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are recomputed on each draw so the glyph follows size and padding changes; for
        // example, a 100x100 view with 10px padding on every side draws into (10,10)-(90,90).
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        icon.setBounds(bounds);
        icon.draw(canvas);
    }

    public void setIcon(String iconString) {
        icon.setText(iconString);
        invalidate();
    }

    public void setIconColorRes(@ColorRes int colorRes) {
        // invalidate is needed because changing the drawable's color does not by itself redraw
        // this view.
        icon.setTextColorRes(colorRes);
        invalidate();
    }

    public void setIconRes(@StringRes int iconRes) {
        icon.setText(getResources().getString(iconRes));
        invalidate();
    }

}
