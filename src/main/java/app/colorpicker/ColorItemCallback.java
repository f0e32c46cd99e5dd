/*
 * Bridges the color list's callbacks to a SnapPenColorPicker: a picked item is cast to
 * AbsColorBean and saved with its index through the picker, and whether an item may be picked is
 * decided by SelectionFilter.
 */
package app.colorpicker;

import android.content.Context;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class ColorItemCallback implements ColorListBase.ColorCallback {
    public final SnapPenColorPicker picker;
    public final Context context;

    public ColorItemCallback(SnapPenColorPicker picker, Context context) {
        this.picker = picker;
        this.context = context;
    }

    @Override
    public final void onColorPicked(Object color, int index) {
        SnapPenColorPicker.saveColorFrom(picker, context, (AbsColorBean) color, index);
    }

    @Override
    public boolean shouldPick(Object color, int index) {
        return SelectionFilter.accept(this,color,index);
    }

}
