/*
 * Narrows ColorList to fixed 36dp swatches with 12dp spacing; because getItemSize is overridden,
 * setItemSize has no effect here.
 */
package colorpicker;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

import display.DensityUtils;

public class CompactColorList<T extends AbsColorBean> extends ColorList<T> {

    public CompactColorList(RecyclerView recyclerView, ColorCallback<T> callback) {
        super(recyclerView, callback);
    }

    public CompactColorList(RecyclerView recyclerView, ColorCallback<T> callback, boolean whiteHollow) {
        super(recyclerView, callback, whiteHollow);
    }

    @Override
    protected int getItemSpacing() {
        return DensityUtils.dpToPx(12.0F);
    }

    @Override
    protected int getItemSize() {
        return DensityUtils.dpToPx(36.0F);
    }

    @Override
    protected boolean isFirstItemPadded() {
        // With whiteHollow false, the first swatch starts flush with the list's start.
        return whiteHollow;
    }
}
