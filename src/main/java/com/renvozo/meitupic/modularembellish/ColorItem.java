package com.renvozo.meitupic.modularembellish;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

/**
 * One hue of the colour palettes: the hue it stands for and the RGB colour shown for it.
 */
public class ColorItem extends AbsColorBean {
    public final ColorType colorType;

    public ColorItem(ColorType colorType, float[] color) {
        super(color);
        this.colorType = colorType;
    }
}
