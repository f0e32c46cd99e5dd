/*
 * A color callback bound to one canvas fragment that checks each pick with SelectionFilter and
 * passes the picked colors to MenuCanvasFragment.onColorPickedFrom.
 */
package com.renvozo.videoedit.edit.menu.edit;

import androidx.annotation.NonNull;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

/**
 * Color item callback that forwards picked colors to {@link MenuCanvasFragment}.
 */

public final class MenuCanvasColorListener implements ColorListBase.ColorCallback {

    @NonNull
    public final MenuCanvasFragment canvasFragment;

    public MenuCanvasColorListener(@NonNull MenuCanvasFragment canvasFragment) {
        this.canvasFragment = canvasFragment;
    }

    @Override
    public boolean shouldPick(Object bean, int from) {
        return SelectionFilter.accept(this, bean, from);
    }

    @Override
    public final void onColorPicked(Object bean, int from) {
        // The cast means every bean delivered here must be an AbsColorBean; any other type throws
        // ClassCastException.
        MenuCanvasFragment.onColorPickedFrom(canvasFragment, (AbsColorBean) bean, from);
    }
}
