/*
 * Forwards color-list callbacks to the logo editor: SelectionFilter decides whether a position may
 * be picked, and each picked element goes with its position to LogoEditActivity's static
 * onColorPicked.
 */
package com.renvozo.meitupic.modularembellish.logo;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class LogoEditColorListener implements ColorListBase.ColorCallback {
    public final LogoEditActivity editActivity;

    public LogoEditColorListener(final LogoEditActivity editActivity) {
        this.editActivity = editActivity;
    }

    @Override
    public boolean shouldPick(Object element, final int position) {
        return SelectionFilter.accept(this, element, position);
    }

    @Override
    public final void onColorPicked(Object element, final int position) {
        // The cast assumes every picked element is an AbsColorBean; any other type throws
        // ClassCastException.
        LogoEditActivity.onColorPicked(editActivity, (AbsColorBean) element, position);
    }
}
