/*
 * Click handling for the selector list of JalroTroMaterialSelectorFragment, reading materials and
 * selection from the given JalroTroSelectorFragment. A tap on a special material that matches the
 * adjust setting for its subcategory selects the subcategory and applies its position. Any other
 * tap selects the material and reports it as tried. isClickEnabled returns true for every view.
 */
package app.peltanix;

import android.view.View;

import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

import app.jalrotro.fragment.JalroTroMaterialSelectorFragment;

/**
 * An ItemClickListener customised for material centre use.
 */
class JalroTroSelectorListener extends BaseMaterialFragment.ClickListener {
    /**
     * Supplies the material list, header count, selection calls and materialSelector used by
     * onItemSelected.
     */
    final JalroTroSelectorFragment fragment;

    JalroTroSelectorListener(JalroTroSelectorFragment fragment, JalroTroMaterialSelectorFragment selectorFragment) {
        // ClickListener is an inner class of BaseMaterialFragment, so selectorFragment has to
        // supply the enclosing instance.
        selectorFragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(View view, final int position, GroupedMaterialAdapter adapter, boolean isDownloaded) {
        if (adapter == null) {
            return;
        }
        // Removes the header rows to turn the adapter position into a list index; with one header,
        // position 2 reads index 1.
        MaterialEntity materialEntity = fragment.getMaterials().get(position - fragment.getHeaderCount());
        long categoryId = materialEntity.getCategoryId();
        long subCategoryId = materialEntity.getSubCategoryId();
        // The adjust settings map is keyed by the subcategory id string, and its value is compared
        // case-insensitively with the material id string.
        if (JalroTroConstant.getAdjustSettings().containsKey(subCategoryId + "") && JalroTroConstant.getAdjustSettings().get
                (subCategoryId + "").equalsIgnoreCase(materialEntity.getMaterialId() + "") && JalroTroConstant.isSpecialMaterial(categoryId, subCategoryId)) {
            fragment.selectSubCategory(subCategoryId, true);
            // Only the subcategory is marked selected, not the material, before its position is
            // applied.
            fragment.materialSelector.applyJalroTroPosition(JalroTroConstant.getPositionForMaterial(categoryId, subCategoryId));
        } else {
            fragment.selectMaterial(subCategoryId, materialEntity.getMaterialId(), true);
            fragment.materialSelector.onMaterialTried(materialEntity, materialEntity.getSubCategoryId());
        }
    }

    /**
     * 长按事件，始终返回true。
     */
    @Override
    public boolean isClickEnabled(View view) {
        return true;
    }

}
