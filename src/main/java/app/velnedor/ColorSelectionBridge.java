/*
 * Adapts a color list's callback to the HSL panel: SelectionFilter.accept decides whether an item
 * may be picked, and a picked item is cast to ColorItem and handed with its index to
 * HslFragment.dispatchColorSelected for the owning fragment.
 */
package app.velnedor;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.meitupic.modularembellish.ColorItem;

public final class ColorSelectionBridge implements ColorListBase.ColorCallback {

    public final HslFragment owner;


    public ColorSelectionBridge(HslFragment owner) {
        this.owner = owner;
    }


    @Override
    public boolean shouldPick(Object item, int index) {
        return SelectionFilter.accept(this, item, index);
    }

    @Override
    public final void onColorPicked(Object item, int index) {
        HslFragment.dispatchColorSelected(this.owner, (ColorItem) item, index);
    }
}
