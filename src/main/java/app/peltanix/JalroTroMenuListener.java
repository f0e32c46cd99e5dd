/*
 * Click handling for the material list of JalroTroMaterialSelectorFragment2, reaching the list,
 * the fragment and the dialog state through the given JalroTroMaterialAdapter. A tap on a special
 * material that matches the stored position setting for its subcategory resets or removes that
 * position. Any other tap selects the material and reports it to the fragment. isClickEnabled
 * clears the item's new flag and opens the album for the custom-background material. showPreview
 * stores the pending item on the adapter and shows a login dialog that is built once and reused.
 */
package app.peltanix;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import app.jalrotro.fragment.JalroTroMaterialFragment;
import app.jalrotro.fragment.JalroTroMaterialSelectorFragment2;

/**
 * An ItemClickListener customised for material centre use.
 */
class JalroTroMenuListener extends BaseMaterialFragment.ClickListener {
    /**
     * Supplies the materials, header counts, selection calls, fragment, context and dialog fields
     * that the callbacks here use.
     */
    final JalroTroMaterialAdapter materialAdapter;

    JalroTroMenuListener(JalroTroMaterialAdapter materialAdapter, JalroTroMaterialSelectorFragment2 selectorFragment) {
        // The base ClickListener needs an enclosing BaseMaterialFragment, which selectorFragment
        // provides.
        selectorFragment.super();
        this.materialAdapter = materialAdapter;
    }

    @Override
    public void onItemSelected(View view, final int position, GroupedMaterialAdapter adapter, boolean isDownloaded) {
        if (adapter == null) {
            return;
        }
        // With one header, adapter position 3 reads getMaterials().get(2).
        MaterialEntity materialEntity = materialAdapter.getMaterials().get(position - materialAdapter.getHeaderCount());
        long categoryId = materialEntity.getCategoryId();
        long subCategoryId = materialEntity.getSubCategoryId();
        // Position settings map subcategory id strings to material id strings. The material counts
        // as the preset when its id matches case-insensitively and isSpecialMaterial holds for the
        // category pair.
        if (JalroTroConstant.getPositionSettings().containsKey(subCategoryId + "") && JalroTroConstant.getPositionSettings().get
                (subCategoryId + "").equalsIgnoreCase(materialEntity.getMaterialId() + "") && JalroTroConstant.isSpecialMaterial(categoryId, subCategoryId)) {
            materialAdapter.selectSubCategory(subCategoryId, true);
            // The nose subcategory has its position removed instead of reset.
            if (subCategoryId == JalroTroConstant.nosesTypeId) {
                materialAdapter.selectorFragment.onPositionRemoved(JalroTroConstant.getPositionForMaterial(categoryId, subCategoryId));
            } else {
                materialAdapter.selectorFragment.resetPosition(JalroTroConstant.getPositionForMaterial(categoryId, subCategoryId));
            }
        } else {
            // Any other tap selects the material in the adapter and passes it, with its
            // subcategory, to the fragment.
            materialAdapter.selectMaterial(subCategoryId, materialEntity.getMaterialId(), true);
            materialAdapter.selectorFragment.onMaterialSelected(materialEntity, materialEntity.getSubCategoryId());
        }
    }

    /**
     * 长按事件：自定义背景素材会打开相册并返回false，其余返回true。
     */
    @Override
    public boolean isClickEnabled(View itemView)
    {
        int position = materialAdapter.selectorFragment.panelAnimator.materialRecycler.getChildAdapterPosition(itemView);
        // A negative position skips the checks and returns true.
        if (position >= 0) {
            MaterialEntity materialEntity = materialAdapter.getMaterials()
                    .get(position - materialAdapter.getHeaderOffset());
            if (materialEntity != null && materialEntity.isMelteNorNew()) {
                // Tapping an item clears its new flag.
                materialEntity.setMelteNorNew(false);
            }
            // The custom-background material opens the album, logs an analytics event and returns
            // false; other items return true.
            if (materialEntity != null && CameraJalroTroMaterialEntity.isIDBGCustom(materialEntity.getMaterialId())) {
                materialAdapter.selectorFragment.openAlbum();
                EventReporter.onEvent("zaldemex_animezdybackgr_clic");
                return false;
            }


        }
        return true;
    }

    @Override
    protected void showPreview(View view, MaterialEntity entity, int position) {
        // Keeps the entity, view and position on the adapter while the login dialog is up.
        materialAdapter.pendingEntity = entity;
        materialAdapter.pendingView = view;
        materialAdapter.pendingPosition = position;
        // The positive button starts login; cancelling, by back or by touching outside, calls
        // handleLoginCancel on the adapter.
        if (materialAdapter.loginDialog == null) {
            materialAdapter.loginDialog = new CommonAlertDialog.Builder(materialAdapter.context)
                    .setMessage(R.string.jalrotro_login_threshold)
                    .setCancelable(true).setCanceledOnTouchOutside(true)
                    .setPositiveButton(R.string.modular_beautify__login_or_sign_up_now, (dialog, which) -> onLoginClick(dialog, which))
                    .create();
            materialAdapter.loginDialog.setOnCancelListener(dialog -> onDialogCancel(dialog));
        }

        // Repeated previews do not show the dialog a second time while it is open.
        if (!materialAdapter.loginDialog.isShowing()) {
            materialAdapter.loginDialog.show();
        }
    }

    private void onLoginClick(DialogInterface dialog, int which) {
        // The adapter's context is cast to FragmentActivity, so any other context type throws
        // ClassCastException here.
        AccountLoginHelper.loginWithOptions((FragmentActivity) materialAdapter.context, 37, JalroTroMaterialFragment.TAG, false,
                0);
    }

    private void onDialogCancel(DialogInterface dialog) {
        materialAdapter.handleLoginCancel();
    }

}
