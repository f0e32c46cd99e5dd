/*
 * Bridges the color list's callback to one FramePreviewController held in owner. Each pick is cast
 * to AbsColorBean and passed on with its id, and the decision whether to pick is delegated to
 * SelectionFilter.
 */
package color.binding;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.modularembellish.frame.FramePreviewController;

/**
 * 选色回调，转发给 FramePreviewController
 *
 */
public final class ColorSelectListener implements ColorListBase.ColorCallback {

	public final FramePreviewController owner;

	public ColorSelectListener(FramePreviewController instance) {
		owner = instance;
	}

	@Override
	public final void onColorPicked(Object obj, int id) {
		// A picked object that is not an AbsColorBean throws ClassCastException here.
		FramePreviewController.forwardColorSelection(owner, (AbsColorBean) obj, id);
	}

	@Override
	public boolean shouldPick(Object obj, int id) {
		return SelectionFilter.accept(this, obj, id);
	}

}
