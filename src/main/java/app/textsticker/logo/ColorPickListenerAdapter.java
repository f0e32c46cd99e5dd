package app.textsticker.logo;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

/**
 * Implements the callback interface in {@link colorpicker.ColorListBase} and
 * forwards picked colors to the owning {@link TextPaintFragment}.
 */
public final class ColorPickListenerAdapter implements ColorListBase.ColorCallback {

    public final TextPaintFragment fragment;

    public ColorPickListenerAdapter(final TextPaintFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onColorPicked(final Object colorBean, final int position) {
        // colorBean must be an AbsColorBean, otherwise the cast throws.
        TextPaintFragment.dispatchColorPicked(fragment, ((AbsColorBean) colorBean), position);
    }

	@Override
	public boolean shouldPick(Object color, int position) {
		// Whether a color may be picked is decided by SelectionFilter, not by the fragment.
		return SelectionFilter.accept(this, color, position);
	}
}
