package com.renvozo.app.meitucamera;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renvozo.app.meitucamera.widget.SwipeDetector;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

import app.material.observer.PrefOption;
import app.picture.preview.PicturePreviewController;

/**
 * Every hook is an empty default, so subclasses override only what they need. getSelectedMaterial
 * returns null and shouldInterceptMaterial returns false unless overridden.
 */
public abstract class BaseFaceFragment extends BaseMaterialFragment implements SwipeDetector.SwipeListener, PrefOption.OptionListener {

	public void onBeautyReset() {
	}

	public boolean shouldInterceptMaterial(MaterialEntity materialEntity) {
		return false;
	}

	public MaterialEntity getSelectedMaterial() {
		return null;
	}

	/** A sub filter was picked in the selector below; true when this panel applied it. */
	public boolean onStickerSelected(MaterialEntity material) {
		return false;
	}

	/** The list's "original" item (no filter), once the list has loaded. */
	public CameraSticker getOriginalSticker() {
		return null;
	}

	/** A material left the sub category it was listed in. */
	public void removeSourceMaterial(long sourceMaterialId, long sourceSubCategoryId) {
	}

	/** A long press on a list item shows the item larger. */
	public void showItemPreview(ImageView targetImage, long subCategoryId, TouchItem item) {
	}

	/** The advanced filter categories leave the list. */
	protected void clearAdvancedCategories() {
	}

	public void onCameraSettings(PicturePreviewController configuration) {

	}

	public void onViewTouched(View textView) {
	}

	public void onSeekBarTouched(SeekBar seekBar) {

	}

	@Override
	public void onOptionChanged(PrefOption option) {

	}

	@Override
	public void onSwipe(boolean isSwipeRight) {

	}
}
