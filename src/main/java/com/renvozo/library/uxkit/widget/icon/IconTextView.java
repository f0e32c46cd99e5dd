/*
 * A text view that shows icon-font glyphs as compound drawables and can switch both the glyphs and
 * its text between a normal and an unavailable color. The glyph strings, colors and size read in
 * the constructor are kept in fields, because every later change rebuilds each non-empty side from
 * those fields instead of editing the drawables in place. setCanUse picks one of the two stored
 * colors and hands it to setIconColor, which rebuilds inside a task given to
 * BackgroundExecutor.post. setIconText replaces the top glyph and rebuilds at once with the normal
 * color.
 */
package com.renvozo.library.uxkit.widget.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvozo.framework.R;

import app.icons.IconFontHolder;
import app.icons.IconTextDrawable;

import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;

public class IconTextView extends AppCompatTextView {

    List<Drawable> drawables = new ArrayList<>();
    /**
     * Glyph strings per side in left, top, right, bottom order; every rebuild reads them from
     * here.
     */
    String[] iconStrings;
    IconTextDrawable[] iconDrawables;
    ColorStateList iconColor;
    /**
     * Applied only by setCanUse(false); null when the icon_color_unavailable attribute is absent.
     */
    ColorStateList unavailableIconColor;
    int iconWidth;
    int iconHeight;
    private Context context;
    /**
     * Defaults to false, but no color change happens until setCanUse is first called.
     */
    private boolean canUse;

    public IconTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        loadAttributes(attrs);
        if (isInEditMode()) {
            return;
        }
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Icons);
        iconStrings = new String[4];
        iconDrawables = new IconTextDrawable[4];
        iconStrings[0] = a.getString(R.styleable.Icons_drawableLeft);
        iconStrings[1] = a.getString(R.styleable.Icons_drawableTop);
        iconStrings[2] = a.getString(R.styleable.Icons_drawableRight);
        iconStrings[3] = a.getString(R.styleable.Icons_drawableBottom);
        iconColor = a.getColorStateList(R.styleable.Icons_icon_color);
        unavailableIconColor = a.getColorStateList(R.styleable.Icons_icon_color_unavailable);
        iconWidth = a.getDimensionPixelSize(R.styleable.Icons_icon_width, 0);
        iconHeight = a.getDimensionPixelSize(R.styleable.Icons_icon_height, 0);
        a.recycle();
        for (int i = 0; i < iconStrings.length; i++) {
            if (!TextUtils.isEmpty(iconStrings[i])) {
                IconTextDrawable iconDrawable = new IconTextDrawable(getContext(), iconStrings[i]);
                // Without an icon_color attribute no color list is set on the glyph.
                if (iconColor != null) {
                    iconDrawable.setTextColorList(iconColor);
                }
                iconDrawable.setTypeface(IconFontHolder.getInstance().getIconTypeface());
                iconDrawable.setIntrinsicSize(iconWidth, iconHeight);
                iconDrawables[i] = iconDrawable;
                drawables.add(iconDrawable);
            }
        }
        // Sides with an empty string are passed as null, so they show no drawable.
        setCompoundDrawables(iconDrawables[0], iconDrawables[1], iconDrawables[2], iconDrawables[3]);
    }

    public boolean getCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
        // Example: setCanUse(false) rebuilds with unavailableIconColor; if that attribute was not
        // given the color is null, so the rebuild sets neither the text color nor a glyph color
        // list.
        setIconColor(canUse ? iconColor : unavailableIconColor);
    }

    /**
     * Rebuilds every non-empty icon with the given color and also applies that color to the text.
     * The work is posted to the main thread (only it may change the views), not run inline.
     */
    public void setIconColor(ColorStateList color) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                // A null color leaves the current text color as it is and builds the glyphs
                // without a color list.
                if (color != null) {
                    setTextColor(color);
                }
                // Rebuilds every side from iconStrings, so a glyph set by setIconText is kept
                // through a later color change.
                for (int i = 0; i < iconStrings.length; i++) {
                    if (!TextUtils.isEmpty(iconStrings[i])) {
                        IconTextDrawable iconDrawable = new IconTextDrawable(getContext(), iconStrings[i]);
                        if (color != null) {
                            iconDrawable.setTextColorList(color);
                        }
                        iconDrawable.setTypeface(IconFontHolder.getInstance().getIconTypeface());
                        iconDrawable.setIntrinsicSize(iconWidth, iconHeight);
                        iconDrawables[i] = iconDrawable;
                        drawables.add(iconDrawable);
                    }
                }
                setCompoundDrawables(iconDrawables[0], iconDrawables[1], iconDrawables[2], iconDrawables[3]);
            }
        });
    }

    public void setIconText(String iconText) {
        // Slot 1 is the top side. All four sides are rebuilt, using the normal iconColor even
        // after setCanUse(false) switched to the unavailable color.
        iconStrings[1] = iconText;
        for (int i = 0; i < iconStrings.length; i++) {
            if (!TextUtils.isEmpty(iconStrings[i])) {
                IconTextDrawable iconDrawable = new IconTextDrawable(getContext(), iconStrings[i]);
                if (iconColor != null) {
                    iconDrawable.setTextColorList(iconColor);
                }
                iconDrawable.setTypeface(IconFontHolder.getInstance().getIconTypeface());
                iconDrawable.setIntrinsicSize(iconWidth, iconHeight);
                iconDrawables[i] = iconDrawable;
                drawables.add(iconDrawable);
            }
        }
        // Replaces all four compound drawables at once, keeping the left, top, right, bottom
        // order.
        setCompoundDrawables(iconDrawables[0], iconDrawables[1], iconDrawables[2], iconDrawables[3]);
    }

}
