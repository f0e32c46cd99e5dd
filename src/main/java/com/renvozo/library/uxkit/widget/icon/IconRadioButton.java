/*
 * A radio button whose left, top, right and bottom compound drawables are icon-font glyphs named
 * by the Icons style attributes. The constructor reads those attributes once, builds one glyph
 * drawable per non-empty side and installs them. setDrawableTexts later replaces the glyph text of
 * the installed drawables from string resources, leaving their sides, color and size as they were.
 * Unlike IconCheckRadioButton it keeps no state of its own and leaves toggling to RadioButton.
 */
package com.renvozo.library.uxkit.widget.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import com.renvozo.framework.R;

import app.icons.IconFontHolder;
import app.icons.IconTextDrawable;

public class IconRadioButton extends RadioButton {

    public IconRadioButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRadioButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
        if (isInEditMode()) {
            return;
        }
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Icons);
        // Slots 0 to 3 hold left, top, right and bottom, the order setCompoundDrawables expects.
        String[] iconStrings = new String[4];
        IconTextDrawable[] iconDrawables = new IconTextDrawable[4];
        iconStrings[0] = a.getString(R.styleable.Icons_drawableLeft);
        iconStrings[1] = a.getString(R.styleable.Icons_drawableTop);
        iconStrings[2] = a.getString(R.styleable.Icons_drawableRight);
        iconStrings[3] = a.getString(R.styleable.Icons_drawableBottom);
        ColorStateList iconColor = a.getColorStateList(R.styleable.Icons_icon_color);
        // A missing size attribute yields 0 for that dimension.
        int iconWidth = a.getDimensionPixelSize(R.styleable.Icons_icon_width, 0);
        int iconHeight = a.getDimensionPixelSize(R.styleable.Icons_icon_height, 0);
        a.recycle();
        for (int i = 0; i < iconStrings.length; i++) {
            // Null or empty strings leave the slot null, so that side gets no drawable.
            if (!TextUtils.isEmpty(iconStrings[i])) {
                IconTextDrawable iconDrawable = new IconTextDrawable(getContext(), iconStrings[i]);
                iconDrawable.setTextColorList(iconColor);
                iconDrawable.setTypeface(IconFontHolder.getInstance().getIconTypeface());
                iconDrawable.setIntrinsicSize(iconWidth, iconHeight);
                iconDrawables[i] = iconDrawable;
            }
        }
        setCompoundDrawables(iconDrawables[0], iconDrawables[1], iconDrawables[2], iconDrawables[3]);
    }

    private void setDrawableText(Drawable drawableLeft, int stringId) {
        // A stringId of -1 skips a side; so does a null drawable, since instanceof is false for
        // null.
        if (stringId != -1 && drawableLeft instanceof IconTextDrawable) {
            ((IconTextDrawable) drawableLeft).setText(getResources().getString(stringId));
        }
    }

    public void setDrawableTexts(int stringIdLeft, int stringIdTop, int stringIdRight, int stringIdBottom) {
        // Reads back the drawables installed by loadAttributes, in left, top, right, bottom order.
        Drawable[] drawables = getCompoundDrawables();
        setDrawableText(drawables[0], stringIdLeft);
        setDrawableText(drawables[1], stringIdTop);
        setDrawableText(drawables[2], stringIdRight);
        setDrawableText(drawables[3], stringIdBottom);
    }

}
