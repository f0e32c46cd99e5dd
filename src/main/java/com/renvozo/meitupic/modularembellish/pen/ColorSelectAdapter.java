/*
 * Bridges a color list's callbacks to the mosaic selector panel: SelectionFilter decides whether
 * an item may be picked, and a picked item is cast to AbsColorBean and applied to the panel
 * through a static helper.
 */
package com.renvozo.meitupic.modularembellish.pen;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class ColorSelectAdapter implements ColorListBase.ColorCallback {
    public final MosaicSelectorFragment panel;

    public ColorSelectAdapter(MosaicSelectorFragment panel) {
        this.panel = panel;
    }

    @Override
    public boolean shouldPick(Object bean, int position) {
        return SelectionFilter.accept(this, bean, position);
    }

    @Override
    public final void onColorPicked(Object obj, int position) {
        MosaicSelectorFragment.applyColorTo(panel, (AbsColorBean) obj, position);
    }
}
