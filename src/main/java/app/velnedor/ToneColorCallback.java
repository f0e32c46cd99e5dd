/*
 * Adapts the tone-split palette's color-list callbacks: a pick is cast to ColorItem and forwarded
 * to ToneSplitFragment.dispatchColorSelected, while shouldPick defers to SelectionFilter.
 */
package app.velnedor;

import colorpicker.SelectionFilter;

import com.renvozo.meitupic.modularembellish.ColorItem;

import colorpicker.ColorListBase;

public final class ToneColorCallback implements ColorListBase.ColorCallback {
    public final ToneSplitFragment fragment;

    public ToneColorCallback(ToneSplitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onColorPicked(Object item, int index) {
        // The cast expects the list to hold ColorItem objects.
        ToneSplitFragment.dispatchColorSelected(this.fragment, (ColorItem) item, index);
    }

    @Override
    public boolean shouldPick(Object item, int index) {
        return SelectionFilter.accept(this, item, index);
    }
}
