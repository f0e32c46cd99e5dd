/*
 * Adapts color list callbacks to the horizontal font menu. A picked color is cast to AbsColorBean
 * and passed with its index to the owner fragment. Whether a color may be picked is left to
 * SelectionFilter.
 */
package com.renvozo.meitupic.modularembellish.text;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class ColorSelectListener implements ColorListBase.ColorCallback {

    public final HorizontalFontMenuFragment owner;

    public ColorSelectListener(HorizontalFontMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onColorPicked(Object color, int index) {
        HorizontalFontMenuFragment.dispatchColorChange(owner, (AbsColorBean) color, index);
    }

    @Override
    public boolean shouldPick(Object color, int index) {
        return SelectionFilter.accept(this, color, index);
    }
}
