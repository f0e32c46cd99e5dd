/*
 * Gates clicks in AbdomenFragment's material list and handles selection. For a non-VIP user, an
 * online material whose download status is not 2 starts a download instead of being selected. Its
 * entity, view and position are stored on the adapter as pending. Selecting a type-3 item applies
 * the selector's current TextEntity once it is not online or has status 2, then records its id and
 * refreshes the list.
 */
package app.body;

import android.view.View;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;

import app.utils.VipChecker;

class MaterialItemListener extends BaseMaterialFragment.ClickListener {

    final MaterialAdapter materialAdapter;

    MaterialItemListener(MaterialAdapter materialAdapter, AbdomenFragment fragment) {
        // The inherited listener is an inner class of BaseMaterialFragment, so the fragment must
        // supply its enclosing instance.
        fragment.super();
        this.materialAdapter = materialAdapter;
    }

    @Override
    public boolean isClickEnabled(View view) {
        AbdomenFragment fragment = materialAdapter.fragment;
        if (fragment == null) return false;
        int position = fragment.panelAnimator.materialRecycler.getChildAdapterPosition(view);
        // Header rows come first in the adapter: with one header, position 3 is list index 2, and
        // header rows give negative indexes that skip the check.
        int indexToArrayList = position - materialAdapter.getHeaderCount();
        if (!VipChecker.isVip() && indexToArrayList >= 0) {
            MaterialEntity materialEntity = materialAdapter.getMaterials().get(indexToArrayList);
            if (materialEntity.isOnline() && !(materialEntity.getDownloadStatus() == 2)) {
                fragment.downloadMaterial(materialEntity);
                materialAdapter.pendingEntity = materialEntity;
                materialAdapter.pendingView = view;
                materialAdapter.pendingPosition = position;
                return false;
            }
        }
        // VIP users, header rows and already-usable materials all pass through to normal
        // selection.
        return true;
    }

    @Override
    public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean clickOnSettingsIcon) {
        if (adapter == null) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type == 3) {
            TextEntity textEntity = (TextEntity) materialAdapter.fragment.getMaterialSelector().getSelectedMaterial();
            if (textEntity != null && (!textEntity.isOnline() || textEntity.getDownloadStatus() == 2)) {
                materialAdapter.fragment.applyTextMaterial(textEntity, position);
                materialAdapter.selectedMaterialId = textEntity.getMaterialId();
                materialAdapter.notifyDataSetChanged();
            }
        }
        // Runs for every non-null adapter, whatever the item type and whether or not a text
        // material was applied.
        materialAdapter.onSelectionChanged();
    }
}
